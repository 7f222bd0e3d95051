/*
 * Handles a right key press on a grid item, moving focus to the next item in the same row through
 * requestMediaItemFocus.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MediaItemRightFocusAction(
    private val index: Int,
    private val gridColumns: Int,
    private val visible: List<MediaContent>,
    private val mediaCategoryFocusJob: Array<Job?>,
    private val mediaItemFocusJob: Array<Job?>,
    private val itemFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val density: Density,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Last column: with 4 columns, indices 3 and 7 return true without requesting focus, so
        // focus does not wrap to the next row.
        return if (index % gridColumns == gridColumns - 1) {
            true
        } else {
            // On a short final row the next index can be past the end of the list, which also
            // yields true.
            visible.getOrNull(index + 1)?.let {
                requestMediaItemFocus(visible, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, gridColumns, density, it.id)
            } ?: true
        }
    }
}
