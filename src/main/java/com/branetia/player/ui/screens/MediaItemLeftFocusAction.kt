/*
 * Handles a left key press on a grid item. Items in the first column hand focus to the category
 * list through requestMediaCategoryFocus, passing the selected value and asking for no scroll
 * animation. Other items move to the item just before them through requestMediaItemFocus. Both
 * branches return the helper's result, except that the item branch returns true when no earlier
 * item exists.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.ContentCategory
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MediaItemLeftFocusAction(
    private val index: Int,
    private val gridColumns: Int,
    private val visible: List<MediaContent>,
    private val selected: MutableState<String>,
    private val categories: List<ContentCategory>,
    private val mediaItemFocusJob: Array<Job?>,
    private val mediaCategoryFocusJob: Array<Job?>,
    private val categoryFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val density: Density,
    private val itemFocusRequesters: Map<String, FocusRequester>,
    private val gridState: LazyGridState,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // First column: move focus over to the category list
        return if (index % gridColumns == 0) {
            requestMediaCategoryFocus(
                categories = categories,
                mediaItemFocusJob = mediaItemFocusJob,
                mediaCategoryFocusJob = mediaCategoryFocusJob,
                categoryFocusRequesters = categoryFocusRequesters,
                scope = scope,
                categoryListState = categoryListState,
                density = density,
                selected = selected.value,
                animatedScroll = false,
            )
        } else {
            // Index minus one stays in the same row, because first-column items were handled
            // above.
            visible.getOrNull(index - 1)?.let {
                requestMediaItemFocus(visible, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, gridColumns, density, it.id)
            } ?: true
        }
    }
}
