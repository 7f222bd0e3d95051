/*
 * Handles a network becoming available to live playback. It always records the network as active
 * and clears the unavailable flag. It goes further only when the network was lost or replaced, an
 * item is previewed in the foreground, and no reconnect has failed. In that case it cancels
 * pending reconnect, network and stable-reset jobs, stops the player and schedules a
 * LiveNetworkReconnectDelay. The generation and item id captured here let that coroutine give up
 * if playback moved on while it waited.
 */
package com.branetia.player.ui.screens

import android.net.Network
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.branetia.player.ui.data.MediaContent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LiveNetworkRestoreJob(
    private val disposed: Ref.BooleanRef,
    private val activeNetwork: Ref.ObjectRef<Network?>,
    private val network: Network,
    private val liveReconnectJob: Array<Job?>,
    private val liveNetworkJob: Array<Job?>,
    private val liveStableResetJob: Array<Job?>,
    private val livePlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val liveNetworkUnavailableState: MutableState<Boolean>,
    private val previewItemState: MutableState<MediaContent?>,
    private val liveReconnectFailedState: MutableState<Boolean>,
    private val liveForegroundState: MutableState<Boolean>,
    private val liveReconnectInFlightState: MutableState<Boolean>,
    private val liveBufferingSinceMsState: MutableLongState,
    private val livePlaybackGenerationState: MutableLongState,
    private val liveReconnectMessageState: MutableState<String>,
    private val liveReconnectAttemptState: MutableIntState,
    private val sourceIndexState: MutableIntState
) {
    fun execute() {
        // After disposal nothing is touched, not even activeNetwork.
        if (disposed.element) return
        // The network counts as restored if it was lost or a different network took over.
        val wasUnavailable = liveNetworkUnavailableState.value || activeNetwork.element != null && activeNetwork.element != network
        // Set before the delayed check runs, so its comparison with network passes unless yet
        // another network replaces this one meanwhile.
        activeNetwork.element = network
        liveNetworkUnavailableState.value = false
        // A first callback with activeNetwork null and the unavailable flag false gives
        // wasUnavailable false. The network is then only recorded and playback is left running.
        if (wasUnavailable && previewItemState.value != null && !liveReconnectFailedState.value && liveForegroundState.value) {
            // Cancelling all three jobs first means no earlier reconnect or reset runs alongside
            // the new attempt.
            liveReconnectJob[0]?.cancel()
            liveNetworkJob[0]?.cancel()
            liveStableResetJob[0]?.cancel()
            liveReconnectInFlightState.value = false
            // Cleared together with the in-flight flag, so state from the abandoned attempt does
            // not carry into the next one.
            liveBufferingSinceMsState.longValue = 0L
            // Leaves the player with no media until the delayed reconnect runs.
            livePlayer.stop()
            livePlayer.clearMediaItems()
            // Captured now, before the delay, so the delayed coroutine can tell whether playback
            // or the previewed item changed while it waited.
            val generation = livePlaybackGenerationState.longValue
            val itemId = previewItemState.value?.id
            liveReconnectMessageState.value = "Network restored…"
            // Stored in liveNetworkJob[0], so the next restore callback can cancel this pending
            // reconnect.
            liveNetworkJob[0] = scope.launch {
                LiveNetworkReconnectDelay(
                    disposed = disposed,
                    generation = generation,
                    itemId = itemId,
                    activeNetwork = activeNetwork,
                    network = network,
                    livePlaybackGenerationState = livePlaybackGenerationState,
                    previewItemState = previewItemState,
                    liveReconnectJob = liveReconnectJob,
                    scope = scope,
                    liveReconnectInFlightState = liveReconnectInFlightState,
                    liveReconnectFailedState = liveReconnectFailedState,
                    liveNetworkUnavailableState = liveNetworkUnavailableState,
                    liveForegroundState = liveForegroundState,
                    liveReconnectAttemptState = liveReconnectAttemptState,
                    liveNetworkJob = liveNetworkJob,
                    liveStableResetJob = liveStableResetJob,
                    livePlayer = livePlayer,
                    liveReconnectMessageState = liveReconnectMessageState,
                    liveBufferingSinceMsState = liveBufferingSinceMsState,
                    sourceIndexState = sourceIndexState
                ).execute()
            }
        }
    }
}
