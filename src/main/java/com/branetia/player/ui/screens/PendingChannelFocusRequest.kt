/*
 * Carries out a deferred request to focus a channel. It clears the pending flag, picks the visible
 * channel to target, and delegates to requestChannelFocus with the channel list state and density.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density

import com.branetia.player.ui.data.MediaContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PendingChannelFocusRequest(
    private val visibleChannels: List<MediaContent>,
    private val pendingFirstChannelFocus: MutableState<Boolean>,
    private val focusedChannelId: MutableState<String>,
    private val categoryFocusJob: Array<Job?>,
    private val channelFocusJob: Array<Job?>,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val density: Density
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The flag is cleared before any check, so the request is consumed even when no channel
        // can take focus.
        pendingFirstChannelFocus.value = false
        // Keeps the last focused id if that channel is still visible, and otherwise takes the
        // first visible channel: focused "b" with visible [a, c] targets "a".
        val preferredId = focusedChannelId.value.takeIf { id -> visibleChannels.any { channel -> channel.id == id } }
            ?: visibleChannels.firstOrNull()?.id
        // An empty visible list gives null, and the call returns false without calling
        // requestChannelFocus.
        return preferredId?.let { id ->
            requestChannelFocus(
                visibleChannels,
                categoryFocusJob,
                channelFocusJob,
                channelFocusRequesters,
                scope,
                channelListState,
                density,
                id,
                false
            )
        } ?: false
    }
}
