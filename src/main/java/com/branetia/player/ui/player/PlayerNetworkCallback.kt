/*
 * Turns platform connectivity callbacks into player state changes for the one media item whose id
 * was given at construction. Each callback runs its work on retryScope and returns early once
 * callbackDisposed is set or currentId no longer matches that id. onLost forgets the active
 * network, cancels pending handoff and reconnect jobs, saves the resume position and stops the
 * player. A later onAvailable compares the new network with the stored one and calls
 * rebuildAfterNetworkChange. Ref holders, one-slot arrays and Compose states are shared with the
 * owner, so both sides read and write the same values.
 */
package com.branetia.player.ui.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerNetworkCallback(
    private val retryScope: CoroutineScope,
    private val callbackDisposed: Ref.BooleanRef,
    private val callbackMediaId: String,
    private val activeNetwork: Ref.ObjectRef<Network?>,
    private val lostWhileOpen: Ref.BooleanRef,
    private val networkHandoffJob: Array<Job?>,
    private val reconnectJob: Array<Job?>,
    private val currentId: State<String>,
    private val networkUnavailable: MutableState<Boolean>,
    private val reconnectInFlight: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val currentItem: State<MediaContent>,
    private val resumePending: MutableState<Boolean>,
    private val resumeMediaId: MutableState<String>,
    private val preservedPositionMs: MutableLongState,
    private val preservedDurationMs: MutableLongState,
    private val context: Context,
    private val reconnectFailed: MutableState<Boolean>,
    private val reconnectMessage: MutableState<String?>,
    private val playbackGeneration: MutableLongState,
    private val reconnectAttempt: MutableIntState,
    private val sourceIndex: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        retryScope.launch {
            if (callbackDisposed.element || currentId.value != callbackMediaId) return@launch
            // A loss of any network other than the stored active one is ignored, so playback keeps
            // running.
            if (network != activeNetwork.element) return@launch
            activeNetwork.element = null
            // After a loss activeNetwork is null, so the next onAvailable computes changed as
            // false; this flag alone makes that callback rebuild playback.
            lostWhileOpen.element = true
            networkUnavailable.value = true
            networkHandoffJob[0]?.cancel()
            reconnectJob[0]?.cancel()
            // The reconnect job was just cancelled, so nothing is in flight any more.
            reconnectInFlight.value = false
            captureResumePosition(
                player,
                currentItem,
                resumePending,
                resumeMediaId,
                currentId,
                preservedPositionMs,
                preservedDurationMs,
            )
            saveCurrentProgress(
                context,
                currentItem,
                resumeMediaId,
                currentId,
                player,
                resumePending,
                preservedPositionMs,
                preservedDurationMs,
            )
            // Resume is wanted only for non-CHANNEL items, and the flag is set after both save
            // calls have run.
            resumePending.value = currentItem.value.type != ContentType.CHANNEL
            // A message left by an earlier failed reconnect is not overwritten.
            if (!reconnectFailed.value) reconnectMessage.value = "Waiting for network…"
            // Exceptions from stopping or clearing the player are discarded, so the callback still
            // finishes.
            runCatching {
                player.stop()
                player.clearMediaItems()
            }
        }
    }

    override fun onAvailable(network: Network) {
        retryScope.launch {
            if (callbackDisposed.element || currentId.value != callbackMediaId) return@launch
            // Example: stored A and new B gives true; stored A and new A, or nothing stored, gives
            // false.
            val changed = activeNetwork.element != null && activeNetwork.element != network
            val restoring = lostWhileOpen.element
            // The new network is stored before the rebuild, so rebuildAfterNetworkChange sees it
            // through the shared holder.
            activeNetwork.element = network
            networkUnavailable.value = false
            // Playback is rebuilt only after a switch to another network or a return from a loss.
            if (changed || restoring) {
                lostWhileOpen.element = false
                rebuildAfterNetworkChange(
                    activeNetwork = activeNetwork,
                    networkHandoffJob = networkHandoffJob,
                    retryScope = retryScope,
                    currentIdState = currentId,
                    playbackGeneration = playbackGeneration,
                    reconnectJob = reconnectJob,
                    reconnectFailed = reconnectFailed,
                    reconnectInFlight = reconnectInFlight,
                    player = player,
                    currentItemState = currentItem,
                    resumePending = resumePending,
                    resumeMediaId = resumeMediaId,
                    preservedPositionMs = preservedPositionMs,
                    preservedDurationMs = preservedDurationMs,
                    context = context,
                    reconnectMessage = reconnectMessage,
                    networkUnavailable = networkUnavailable,
                    reconnectAttempt = reconnectAttempt,
                    sourceIndex = sourceIndex,
                    message = if (restoring) "Network restored…" else "Network changed…",
                )
            }
        }
    }
}
