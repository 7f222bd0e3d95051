/*
 * Moves focus one row down in a grid laid out from the visible list, where each row holds
 * gridColumns items.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MediaItemDownFocusAction(
    private val visible: List<MediaContent>,
    private val index: Int,
    private val gridColumns: Int,
    private val mediaCategoryFocusJob: Array<Job?>,
    private val mediaItemFocusJob: Array<Job?>,
    private val itemFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val density: Density,
) : () -> Boolean {
    override fun invoke(): Boolean =
        visible.getOrNull(index + gridColumns)?.let {
            requestMediaItemFocus(visible, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, gridColumns, density, it.id)
        } ?: true
}
