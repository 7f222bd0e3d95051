/*
 * Function object bound to one channel row that moves focus one row down. Its invoke calls
 * moveChannelFocus on the visible channel list with this row's index and a step of 1. It passes
 * along the shared job holders, requesters, scope, list state and density, and returns that call's
 * Boolean result.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ChannelFocusDownRequest(
    private val index: Int,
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
        1,
    )
}
