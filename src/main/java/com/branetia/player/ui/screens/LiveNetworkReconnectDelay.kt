/*
 * Waits 1.2 seconds after a network comes back, then starts a live reconnect if nothing changed in
 * the meantime. LiveNetworkRestoreJob launches execute in a coroutine and stores its Job in
 * liveNetworkJob[0]. The constructor receives the generation, item id and network captured before
 * launch. Ref holders and single-slot arrays are shared by reference, so writes made elsewhere
 * during the wait are visible to the check.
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
import kotlinx.coroutines.delay

internal class LiveNetworkReconnectDelay(
    private val disposed: Ref.BooleanRef,
    private val generation: Long,
    private val itemId: String?,
    private val activeNetwork: Ref.ObjectRef<Network?>,
    private val network: Network,
    private val livePlaybackGenerationState: MutableLongState,
    private val previewItemState: MutableState<MediaContent?>,
    private val liveReconnectJob: Array<Job?>,
    private val scope: CoroutineScope,
    private val liveReconnectInFlightState: MutableState<Boolean>,
    private val liveReconnectFailedState: MutableState<Boolean>,
    private val liveNetworkUnavailableState: MutableState<Boolean>,
    private val liveForegroundState: MutableState<Boolean>,
    private val liveReconnectAttemptState: MutableIntState,
    private val liveNetworkJob: Array<Job?>,
    private val liveStableResetJob: Array<Job?>,
    private val livePlayer: ExoPlayer,
    private val liveReconnectMessageState: MutableState<String>,
    private val liveBufferingSinceMsState: MutableLongState,
    private val sourceIndexState: MutableIntState
) {
    suspend fun execute() {
        // Cancelling liveNetworkJob[0] during this suspension ends execute without a reconnect.
        // For example, if the generation moves from 5 to 6 during the wait, the check below
        // returns early.
        delay(1_200)
        // Reconnect only if playback, item and network are still the ones seen before the delay.
        if (disposed.element || generation != livePlaybackGenerationState.longValue || previewItemState.value?.id != itemId || activeNetwork.element != network) return
        // Passes every shared holder on unchanged, so startLiveReconnect works on the same state
        // the check just read.
        startLiveReconnect(
            liveReconnectJob,
            scope,
            previewItemState,
            liveReconnectInFlightState,
            liveReconnectFailedState,
            liveNetworkUnavailableState,
            liveForegroundState,
            liveReconnectAttemptState,
            liveNetworkJob,
            liveStableResetJob,
            livePlayer,
            liveReconnectMessageState,
            liveBufferingSinceMsState,
            livePlaybackGenerationState,
            sourceIndexState
        )
    }
}
