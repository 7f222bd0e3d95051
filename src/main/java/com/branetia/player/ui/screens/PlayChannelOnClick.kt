/*
 * Handles a click on a channel in the live list. The clicked channel always becomes the focused
 * one. If it is already the preview and playing normally, the click only switches to full screen;
 * otherwise playLivePreview starts it, receiving the whole bundle of playback, reconnect, network
 * and list-window state. The Job arrays are mutable holders passed by reference, so
 * playLivePreview works on the same job slots the other holders see.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.branetia.player.ui.data.MediaContent

import kotlinx.coroutines.Job

internal class PlayChannelOnClick(
    private val item: MediaContent,
    private val livePlayer: ExoPlayer,
    private val focusedChannelId: MutableState<String>,
    private val previewItem: MutableState<MediaContent?>,
    private val liveReconnectFailed: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
    private val liveNetworkJob: Array<Job?>,
    private val liveReconnectJob: Array<Job?>,
    private val liveStableResetJob: Array<Job?>,
    private val livePlaybackGeneration: MutableLongState,
    private val sourceIndex: MutableIntState,
    private val liveReconnectAttempt: MutableIntState,
    private val liveReconnectInFlight: MutableState<Boolean>,
    private val liveReconnectMessage: MutableState<String>,
    private val liveBufferingSinceMs: MutableLongState,
    private val liveNetworkUnavailable: MutableState<Boolean>,
    private val liveForeground: MutableState<Boolean>,
    private val selectedCategory: MutableState<String>,
    private val categoryWindowStart: MutableIntState,
    private val channelWindowStart: MutableIntState
) : () -> Unit {
    override fun invoke() {
        focusedChannelId.value = item.id
        // All three conditions must hold: the id matches the current preview, the player has a
        // media item loaded, and no reconnect has failed. If the preview is this channel but
        // reconnect failed, the click restarts it through playLivePreview.
        val sameChannelAlreadyPlaying =
            previewItem.value?.id == item.id && livePlayer.currentMediaItem != null && !liveReconnectFailed.value
        if (sameChannelAlreadyPlaying) {
            fullScreen.value = true
        } else {
            playLivePreview(
                liveNetworkJob,
                liveReconnectJob,
                liveStableResetJob,
                livePlayer,
                livePlaybackGeneration,
                previewItem,
                focusedChannelId,
                sourceIndex,
                liveReconnectAttempt,
                liveReconnectFailed,
                liveReconnectInFlight,
                liveReconnectMessage,
                liveBufferingSinceMs,
                liveNetworkUnavailable,
                liveForeground,
                selectedCategory,
                categoryWindowStart,
                channelWindowStart,
                item
            )
        }
    }
}
