package com.branetia.player.ui.player

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SeriesNavigationStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.RemoteInputBus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun playNextEpisode(
    nextEpisode: MediaContent?,
    seriesParentId: String?,
    reconnectJob: Array<Job?>,
    context: Context,
    currentItem: State<MediaContent>,
    resumeMediaId: MutableState<String?>,
    currentId: State<String>,
    player: ExoPlayer,
    resumePending: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    reconnectInFlight: MutableState<Boolean>,
    reconnectAttempt: MutableIntState,
    reconnectMessage: MutableState<String?>,
    reconnectFailed: MutableState<Boolean>,
    sourceIndex: MutableIntState,
    lastPersistentSaveAt: MutableLongState,
    playbackGeneration: MutableLongState,
    playbackEnded: MutableState<Boolean>,
    currentPositionMs: MutableLongState,
    durationMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    controlPulse: MutableLongState,
    activeMediaId: MutableState<String?>,
) {
    val next = nextEpisode ?: return
    // Saves the episode still playing; this must run before activeMediaId switches to the next
    // one.
    saveCurrentProgress(
        context,
        currentItem,
        resumeMediaId,
        currentId,
        player,
        resumePending,
        preservedPositionMs,
        preservedDurationMs,
        true,
    )
    // Without a series parent id, the series position is not stored.
    seriesParentId?.let { SeriesNavigationStore.save(it, next.season, next.id) }
    // A retry still in flight for the old episode must not act on the new one.
    reconnectJob[0]?.cancel()
    reconnectInFlight.value = false
    reconnectAttempt.intValue = 0
    reconnectMessage.value = null
    reconnectFailed.value = false
    // The new episode starts from its first source with a clean reconnect state.
    sourceIndex.intValue = 0
    lastPersistentSaveAt.longValue = 0L
    playbackGeneration.longValue++
    playbackEnded.value = false
    currentPositionMs.longValue = 0L
    durationMs.longValue = 0L
    controlsVisible.value = true
    // nanoTime gives a new value on each call, so writing it always changes the pulse.
    controlPulse.longValue = System.nanoTime()
    // Set last, so the new id is published only after every reset above has been applied.
    activeMediaId.value = next.id
}

private fun leavePlayer(
    onBack: () -> Unit,
    currentItem: State<MediaContent>,
    activeMediaId: MutableState<String?>,
    context: Context,
    resumeMediaId: MutableState<String?>,
    currentId: State<String>,
    player: ExoPlayer,
    resumePending: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
) {
    // Interceptors are cleared before anything else, so no remote input is routed to this screen
    // while it closes.
    RemoteInputBus.clearAllInterceptors()
    // Persist live-TV selection as a catalog snapshot (continue-watching is not used for channels).
    if (currentItem.value.type == ContentType.CHANNEL) {
        // Only the selected item changes; category and scroll indices carry over from the previous
        // snapshot.
        val prev = CatalogNavigationStore.get(ContentType.CHANNEL)
        CatalogNavigationStore.save(
            ContentType.CHANNEL,
            prev.categoryId,
            activeMediaId.value,
            prev.categoryFirstVisibleIndex,
            prev.itemFirstVisibleIndex,
        )
    } else {
        saveCurrentProgress(
            context,
            currentItem,
            resumeMediaId,
            currentId,
            player,
            resumePending,
            preservedPositionMs,
            preservedDurationMs,
            true,
        )
    }
    // Called last, after the state has been saved.
    onBack()
}

private fun handlePlayerBack(
    formFactor: FormFactor,
    reconnectFailed: MutableState<Boolean>,
    onBack: () -> Unit,
    currentItem: State<MediaContent>,
    activeMediaId: MutableState<String?>,
    context: Context,
    resumeMediaId: MutableState<String?>,
    currentId: State<String>,
    player: ExoPlayer,
    resumePending: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    showScreenSize: MutableState<Boolean>,
    controlPulse: MutableLongState,
    showTracks: MutableState<Boolean>,
    showReport: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    actionControlFocused: MutableState<Boolean>,
    seekBarFocused: MutableState<Boolean>,
    rootFocus: FocusRequester,
) {
    // After a failed reconnect, Back leaves at once rather than closing overlays or controls.
    if (reconnectFailed.value) {
        leavePlayer(
            onBack = onBack,
            currentItem = currentItem,
            activeMediaId = activeMediaId,
            context = context,
            resumeMediaId = resumeMediaId,
            currentId = currentId,
            player = player,
            resumePending = resumePending,
            preservedPositionMs = preservedPositionMs,
            preservedDurationMs = preservedDurationMs,
        )
        return
    }
    // Overlays close one per Back press, in this order, and each refreshes controlPulse so the
    // controls stay shown.
    if (showScreenSize.value) {
        showScreenSize.value = false
        controlPulse.longValue = System.nanoTime()
        return
    }
    if (showTracks.value) {
        showTracks.value = false
        controlPulse.longValue = System.nanoTime()
        return
    }
    if (showReport.value) {
        showReport.value = false
        controlPulse.longValue = System.nanoTime()
        return
    }
    // On TV, the first Back hides the controls and the second leaves the player.
    if (formFactor == FormFactor.TV && controlsVisible.value) {
        controlsVisible.value = false
        actionControlFocused.value = false
        seekBarFocused.value = false
        // requestFocus throws when the requester is not attached; that failure is ignored.
        runCatching { rootFocus.requestFocus() }
        return
    }
    leavePlayer(
        onBack = onBack,
        currentItem = currentItem,
        activeMediaId = activeMediaId,
        context = context,
        resumeMediaId = resumeMediaId,
        currentId = currentId,
        player = player,
        resumePending = resumePending,
        preservedPositionMs = preservedPositionMs,
        preservedDurationMs = preservedDurationMs,
    )
}

private fun createPlayerEffect(
    player: ExoPlayer,
    reconnectInFlight: MutableState<Boolean>,
    context: Context,
    reconnectJob: Array<Job?>,
    retryScope: CoroutineScope,
    reconnectFailed: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
    currentItem: State<MediaContent>,
    currentId: State<String>,
    networkHandoffJob: Array<Job?>,
    resumePending: MutableState<Boolean>,
    resumeMediaId: MutableState<String?>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    reconnectMessage: MutableState<String?>,
    reconnectAttempt: MutableIntState,
    sourceIndex: MutableIntState,
    playbackGeneration: MutableLongState,
    lastPersistentSaveAt: MutableLongState,
    playbackEnded: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    controlPulse: MutableLongState,
    audioLanguages: MutableState<List<String>>,
    subtitleLanguages: MutableState<List<String>>,
    scope: DisposableEffectScope
): DisposableEffectResult{
    // Held in a Ref so each STATE_READY callback can cancel the previous reset job; only one
    // pending reset exists at a time.
    val resetOnStablePlayback = Ref.ObjectRef<Job?>()
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY) {
                // Clear the reconnect state once playback runs again.
                resetOnStablePlayback.element?.cancel()
                resetOnStablePlayback.element = retryScope.launch {
                    reconnectInFlight.value = false
                    reconnectAttempt.intValue = 0
                    reconnectMessage.value = null
                    reconnectFailed.value = false
                    networkUnavailable.value = false
                }
            }
            if (playbackState == Player.STATE_ENDED) {
                // Live channels have no end, so reaching STATE_ENDED restarts the stream from its
                // default (live) position instead of showing the ended state.
                if (currentItem.value.type == ContentType.CHANNEL) {
                    player.seekToDefaultPosition()
                    player.prepare()
                    player.play()
                } else {
                    saveCurrentProgress(
                        context,
                        currentItem,
                        resumeMediaId,
                        currentId,
                        player,
                        resumePending,
                        preservedPositionMs,
                        preservedDurationMs,
                        true,
                    )
                    playbackEnded.value = true
                    controlsVisible.value = true
                    controlPulse.longValue = System.nanoTime()
                }
            } else {
                // Any state other than ENDED, including a replay after the end, clears the ended
                // flag.
                if (playbackEnded.value) {
                    playbackEnded.value = false
                }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Only the first format of each group is read, and groups without a language tag are
            // dropped, so the lists can be shorter than the group count and can repeat a language.
            audioLanguages.value = tracks.groups
                .filter { it.type == C.TRACK_TYPE_AUDIO }
                .mapNotNull { it.mediaTrackGroup.getFormat(0).language }
            subtitleLanguages.value = tracks.groups
                .filter { it.type == C.TRACK_TYPE_TEXT }
                .mapNotNull { it.mediaTrackGroup.getFormat(0).language }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Keep the position so a later retry can resume from it.
            preservedPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // Duration is C.TIME_UNSET, a negative value, while unknown; clamping stores 0
            // instead.
            preservedDurationMs.longValue = player.duration.coerceAtLeast(0L)
            resumeMediaId.value = currentId.value
            resumePending.value = true
            reconnectFailed.value = true
        }
    }
    player.addListener(listener)
    return scope.onDispose {
        // Pending jobs are cancelled before the listener is removed so none can write state after
        // disposal.
        resetOnStablePlayback.element?.cancel()
        reconnectJob[0]?.cancel()
        player.removeListener(listener)
        if (currentItem.value.type != ContentType.CHANNEL) {
            saveCurrentProgress(
                context,
                currentItem,
                resumeMediaId,
                currentId,
                player,
                resumePending,
                preservedPositionMs,
                preservedDurationMs,
                true,
            )
        }
    }
}

private fun onPlayerLifecycleEvent(
    activity: Activity?,
    player: ExoPlayer,
    reconnectJob: Array<Job?>,
    appVisible: MutableState<Boolean>,
    stoppedForBackground: MutableState<Boolean>,
    isInPipMode: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    resumeAfterForeground: MutableState<Boolean>,
    backgroundResumePositionMs: MutableLongState,
    currentItem: State<MediaContent>,
    context: Context,
    resumeMediaId: MutableState<String?>,
    currentId: State<String>,
    resumePending: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    reconnectInFlight: MutableState<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
){when (event) {
    Lifecycle.Event.ON_START -> {
        appVisible.value = true
        if (stoppedForBackground.value) {
            // Only an idle player with media loaded needs prepare(); one that was never stopped
            // keeps its state.
            if (player.currentMediaItem != null && player.playbackState == Player.STATE_IDLE) {
                // Channels resume live rather than seeking, and a zero position needs no seek.
                if (currentItem.value.type != ContentType.CHANNEL && backgroundResumePositionMs.longValue > 0L) {
                    player.seekTo(backgroundResumePositionMs.longValue)
                }
                player.prepare()
            }
            // Restores the play or pause choice held before going to the background, then clears
            // it for the next stop.
            player.playWhenReady = resumeAfterForeground.value
            resumeAfterForeground.value = false
            stoppedForBackground.value = false
        }
        // A missing activity counts as not in PiP; below API 26 the PiP flag is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPipMode.value = activity?.isInPictureInPictureMode == true
        }
    }

    Lifecycle.Event.ON_STOP -> {
        // Picture-in-Picture exists only on API 26+.
        val isInPip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity?.isInPictureInPictureMode == true
        } else {
            false
        }
        if (isInPip) {
            // In PiP mode, keep playing — do NOT pause
            appVisible.value = true
            stoppedForBackground.value = false
            isInPipMode.value = true
            controlsVisible.value = false
        } else {
            appVisible.value = false
            stoppedForBackground.value = true
            // Read before stop(), which moves the player to STATE_IDLE; ON_START uses these values
            // to restore playback.
            resumeAfterForeground.value = player.playWhenReady
            backgroundResumePositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            if (currentItem.value.type != ContentType.CHANNEL) {
                // Progress is saved before stop() so it records the position at the moment of
                // backgrounding.
                saveCurrentProgress(
                    context,
                    currentItem,
                    resumeMediaId,
                    currentId,
                    player,
                    resumePending,
                    preservedPositionMs,
                    preservedDurationMs,
                    true,
                )
            }
            player.stop()
            reconnectJob[0]?.cancel()
            reconnectInFlight.value = false
        }
    }

    else -> Unit
}}
