/*
 * Handles an up key press on a grid item. It moves focus one row up, or leaves the grid from the
 * first row by calling requestTop.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MediaItemUpFocusAction(
    private val index: Int,
    private val gridColumns: Int,
    private val mediaItemFocusJob: Array<Job?>,
    private val requestTop: () -> Unit,
    private val visible: List<MediaContent>,
    private val mediaCategoryFocusJob: Array<Job?>,
    private val itemFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val density: Density,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // First row: leave the grid upwards
        return if (index < gridColumns) {
            // Cancels any item focus job held in slot 0 of the shared job array before handing off
            // to requestTop.
            mediaItemFocusJob[0]?.cancel()
            requestTop()
            true
        } else {
            // The target is gridColumns positions back, the same column one row up; with 4
            // columns, index 6 moves to index 2.
            visible.getOrNull(index - gridColumns)?.let {
                requestMediaItemFocus(visible, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, gridColumns, density, it.id)
            } ?: true
        }
    }
}
