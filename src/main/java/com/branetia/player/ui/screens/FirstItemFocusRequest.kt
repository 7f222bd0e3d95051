/*
 * Chooses a media item in the grid to focus and hands its id to requestMediaItemFocus. The shared
 * job slots, item requesters, column count and density are passed along with it. The return value
 * reports whether a request was made.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FirstItemFocusRequest(
    private val visible: List<MediaContent>,
    private val gridState: LazyGridState,
    private val mediaCategoryFocusJob: Array<Job?>,
    private val mediaItemFocusJob: Array<Job?>,
    private val itemFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val gridColumns: Int,
    private val density: Density
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Prefers the item at the grid's first visible index and falls back to the first item when
        // that index is past the end of visible. For example, index 7 with 5 items targets item 0.
        val targetId = visible.getOrNull(gridState.firstVisibleItemIndex)?.id
            ?: visible.firstOrNull()?.id

        return if (targetId != null) {
            requestMediaItemFocus(
                visible,
                mediaCategoryFocusJob,
                mediaItemFocusJob,
                itemFocusRequesters,
                scope,
                gridState,
                gridColumns,
                density,
                targetId,
                false
            )
        } else {
            // An empty visible list gives no target, so no focus request is made and the result is
            // false.
            false
        }
    }
}
