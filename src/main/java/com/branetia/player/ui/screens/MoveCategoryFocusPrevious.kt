/*
 * Moves focus from the category at index to the one before it. It calls moveMediaCategoryFocus
 * with a step of -1 and uses the same shared job slots, requesters, list state and density as the
 * forward move.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.ContentCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MoveCategoryFocusPrevious(
    private val index: Int,
    private val requestTop: () -> Unit,
    private val categories: List<ContentCategory>,
    private val mediaItemFocusJob: Array<Job?>,
    private val mediaCategoryFocusJob: Array<Job?>,
    private val categoryFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val density: Density
) : () -> Boolean {
    /**
     * requestTop is passed as an extra argument only in this direction. Whether and when it runs
     * is decided inside moveMediaCategoryFocus.
     */
    override fun invoke(): Boolean = moveMediaCategoryFocus(
        categories,
        mediaItemFocusJob,
        mediaCategoryFocusJob,
        categoryFocusRequesters,
        scope,
        categoryListState,
        density,
        index,
        -1,
        requestTop
    )
}
