/*
 * Function object that moves focus one row up from this row's index by calling moveChannelFocus
 * with a step of -1. Unlike the downward request, it also passes requestTop as a final argument,
 * and what happens to that callback is decided inside moveChannelFocus. The Boolean result is
 * returned unchanged.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ChannelFocusUpRequest(
    private val index: Int,
    private val requestTop: () -> Unit,
    private val visibleChannels: List<MediaContent>,
    private val categoryFocusJob: Array<Job?>,
    private val channelFocusJob: Array<Job?>,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val density: Density,
) : () -> Boolean {
    override fun invoke(): Boolean = visibleChannels.moveChannelFocus(
        categoryFocusJob,
        channelFocusJob,
        channelFocusRequesters,
        scope,
        channelListState,
        density,
        index,
        -1,
        requestTop,
    )
}
