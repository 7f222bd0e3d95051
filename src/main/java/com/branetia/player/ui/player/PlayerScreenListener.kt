/*
 * Player listener that turns ExoPlayer callbacks into updates of caller-owned Compose state and
 * coroutine jobs. An error starts an automatic reconnect unless one is already in flight. Resumed
 * playback clears that flag and launches a check job in retryScope, kept in stableResetJob so that
 * the next error or play-state change cancels it first. For non-channel content, pausing, reaching
 * READY and ending all feed the progress helpers. Track changes rebuild the audio and subtitle
 * language lists.
 */
package com.branetia.player.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PlayerScreenListener(
    private val stableResetJob: Ref.ObjectRef<Job?>,
    private val reconnectInFlight: MutableState<Boolean>,
    private val context: Context,
    private val reconnectJob: Array<Job?>,
    private val player: ExoPlayer,
    private val retryScope: CoroutineScope,
    private val reconnectFailed: MutableState<Boolean>,
    private val networkUnavailable: MutableState<Boolean>,
    private val currentItem: State<MediaContent>,
    private val currentId: State<String>,
    private val networkHandoffJob: Array<Job?>,
    private val resumePending: MutableState<Boolean>,
    private val resumeMediaId: MutableState<String>,
    private val preservedPositionMs: MutableLongState,
    private val preservedDurationMs: MutableLongState,
    private val reconnectMessage: MutableState<String?>,
    private val reconnectAttempt: MutableIntState,
    private val sourceIndex: MutableIntState,
    private val playbackGeneration: MutableLongState,
    private val lastPersistentSaveAt: MutableLongState,
    private val playbackEnded: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val controlPulse: MutableLongState,
    private val audioLanguages: MutableState<List<String>>,
    private val subtitleLanguages: MutableState<List<String>>,
) : Player.Listener {

    /**
     * Any pending check job is cancelled first. Errors that arrive while reconnectInFlight is true
     * start no second reconnect, so a burst of errors during one attempt triggers only one.
     */
    override fun onPlayerError(error: PlaybackException) {
        stableResetJob.element?.cancel()
        if (!reconnectInFlight.value) {
            startAutomaticReconnect(context, reconnectJob, player, retryScope, reconnectInFlight, reconnectFailed, networkUnavailable, currentItem, currentId, networkHandoffJob, resumePending, resumeMediaId, preservedPositionMs, preservedDurationMs, reconnectMessage, reconnectAttempt, sourceIndex, playbackGeneration)
        }
    }

    /**
     * Every play or pause change cancels the pending check job, and a new one is launched only
     * when playback is running.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        stableResetJob.element?.cancel()
        val isChannel = currentItem.value.type == ContentType.CHANNEL
        // The pause-time save needs a non-channel item in a non-idle state. For example, a movie
        // paused while READY is saved, but a drop to IDLE after an error is not.
        if (!isPlaying && !isChannel && player.playbackState != Player.STATE_IDLE) {
            saveCurrentProgress(context, currentItem, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs, urgentCloud = true)
            // Records the wall-clock time of this save in shared state for other code to read.
            lastPersistentSaveAt.longValue = System.currentTimeMillis()
        }
        if (isPlaying) {
            // Playback resumed; a reconnect is no longer in flight, so a later error can start another one.
            reconnectInFlight.value = false
            reconnectMessage.value = null
            // The job handle is stored so that the next error or play-state change can cancel this
            // check.
            stableResetJob.element = retryScope.launch { playerScreenReconnectCheck(player, reconnectAttempt, reconnectFailed) }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Channel items skip all handling here, so resumePending and playbackEnded are never
        // updated for them.
        if (currentItem.value.type == ContentType.CHANNEL) return
        // On READY the resume flag is cleared before captureResumePosition runs, so that call sees
        // resumePending as false.
        if (playbackState == Player.STATE_READY) {
            resumePending.value = false
            captureResumePosition(player, currentItem, resumePending, resumeMediaId, currentId, preservedPositionMs, preservedDurationMs)
        }
        // The flag is recomputed on every state change, so any later state such as BUFFERING after
        // a seek sets it false again.
        playbackEnded.value = playbackState == Player.STATE_ENDED
        if (playbackEnded.value) {
            saveCurrentProgress(context, currentItem, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs, urgentCloud = true)
            controlsVisible.value = true
            // A fresh nanoTime stamp always changes the state value, so observers see a new pulse
            // even when the controls were already visible.
            controlPulse.longValue = System.nanoTime()
        }
    }

    /**
     * For each track type, languages are gathered from every track of every matching group, with
     * nulls dropped and duplicates removed in first-seen order. For example, audio tracks en,
     * null, en, de give [en, de]. Both lists are replaced on each change and become empty when no
     * such tracks exist.
     */
    override fun onTracksChanged(tracks: Tracks) {
        audioLanguages.value =
            tracks.groups
                .filter { group -> group.type == C.TRACK_TYPE_AUDIO }
                .flatMap { group -> (0 until group.length).map { i -> group.getTrackFormat(i).language } }
                .filterNotNull()
                .distinct()
        subtitleLanguages.value =
            tracks.groups
                .filter { group -> group.type == C.TRACK_TYPE_TEXT }
                .flatMap { group -> (0 until group.length).map { i -> group.getTrackFormat(i).language } }
                .filterNotNull()
                .distinct()
    }
}
