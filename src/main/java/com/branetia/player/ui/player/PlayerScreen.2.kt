package com.branetia.player.ui.player

import android.content.Context
import android.net.Network
import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SubtitlePreferences
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.RemoteInputBus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Handles a remote key while the player is shown; returns true when the key was consumed.
private fun handleRemoteKey(
    formFactor: FormFactor,
    currentItem: MediaContent,
    player: ExoPlayer,
    channelQueueIds: List<String>,
    reconnectJob: Array<Job?>,
    currentItemState: State<MediaContent>,
    currentIdState: State<String>,
    reconnectInFlight: MutableState<Boolean>,
    reconnectAttempt: MutableIntState,
    reconnectMessage: MutableState<String>,
    reconnectFailed: MutableState<Boolean>,
    sourceIndex: MutableIntState,
    lastPersistentSaveAt: MutableLongState,
    playbackGeneration: MutableLongState,
    activeMediaId: MutableState<String>,
    resumePending: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    currentPositionMs: MutableLongState,
    lastAcceleratedSeekNs: MutableLongState,
    resumeMediaId: MutableState<String>,
    context: Context,
    showReportState: MutableState<Boolean>,
    showTracksState: MutableState<Boolean>,
    showScreenSizeState: MutableState<Boolean>,
    controlPulseState: MutableLongState,
    controlsVisibleState: MutableState<Boolean>,
    actionControlFocusedState: MutableState<Boolean>,
    seekBarFocusedState: MutableState<Boolean>,
    rootFocus: FocusRequester,
    seekFocus: FocusRequester,
    onBack: () -> Unit,
    key: RemoteInputBus.RemoteKey
): Boolean {
    // On TV, Back is always consumed, including key-up and repeats, but acts only on the first
    // key-down so holding it goes back once.
    if (formFactor == FormFactor.TV && key.keyCode == KeyEvent.KEYCODE_BACK) {
        if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) {
            handlePlayerBack(formFactor, reconnectFailed, onBack, currentItemState, activeMediaId, context, resumeMediaId, currentIdState, player, resumePending, preservedPositionMs, preservedDurationMs, showScreenSizeState, controlPulseState, showTracksState, showReportState, controlsVisibleState, actionControlFocusedState, seekBarFocusedState, rootFocus)
        }
        return true
    }
    // While a report, tracks or screen-size overlay is open, keys stay unconsumed so the overlay
    // gets them.
    if (showReportState.value || showTracksState.value || showScreenSizeState.value) return false
    val selectKey = key.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || key.keyCode == KeyEvent.KEYCODE_ENTER || key.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || key.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
    if (currentItem.type != ContentType.CHANNEL && selectKey && !actionControlFocusedState.value) {
        if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) {
            // The first select only reveals controls and focuses the seek bar; play/pause toggles
            // only when the timeline was already showing and focused.
            val timelineWasActive = controlsVisibleState.value && seekBarFocusedState.value
            controlsVisibleState.value = true
            controlPulseState.longValue = System.nanoTime()
            runCatching { seekFocus.requestFocus() }
            if (timelineWasActive) if (player.isPlaying) player.pause() else player.play()
        }
        return true
    }
    // From here only key-down is handled; key-up falls through unconsumed.
    if (key.action != KeyEvent.ACTION_DOWN) return false
    return when (currentItem.type) {
        ContentType.CHANNEL -> when (key.keyCode) {
            // Up and channel-down step to the previous queue entry (-1); down and channel-up step
            // forward (+1).
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (!actionControlFocusedState.value) {
                    switchChannel(channelQueueIds, reconnectJob, currentItemState, currentIdState, reconnectInFlight, reconnectAttempt, reconnectMessage, reconnectFailed, sourceIndex, lastPersistentSaveAt, playbackGeneration, activeMediaId, -1); true
                } else false
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_CHANNEL_UP -> {
                if (!actionControlFocusedState.value) {
                    switchChannel(channelQueueIds, reconnectJob, currentItemState, currentIdState, reconnectInFlight, reconnectAttempt, reconnectMessage, reconnectFailed, sourceIndex, lastPersistentSaveAt, playbackGeneration, activeMediaId, 1); true
                } else false
            }
            else -> false
        }
        // A single press seeks one minute; a held key seeks five minutes, throttled to every 650 ms.
        else -> when (key.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (!actionControlFocusedState.value) {
                    controlsVisibleState.value = true
                    controlPulseState.longValue = System.nanoTime()
                    // Example: a key held with repeats every 50 ms seeks 5 minutes about every 650
                    // ms, not on every repeat. The timestamp is shared with the right/forward
                    // branch.
                    val now = System.nanoTime()
                    if (key.repeatCount == 0) seekBy(player, currentItemState, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, -60_000L)
                    else if (now - lastAcceleratedSeekNs.longValue >= 650_000_000L) { lastAcceleratedSeekNs.longValue = now; seekBy(player, currentItemState, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, -300_000L) }
                    true
                } else false
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (!actionControlFocusedState.value) {
                    controlsVisibleState.value = true
                    controlPulseState.longValue = System.nanoTime()
                    val now = System.nanoTime()
                    if (key.repeatCount == 0) seekBy(player, currentItemState, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, 60_000L)
                    else if (now - lastAcceleratedSeekNs.longValue >= 650_000_000L) { lastAcceleratedSeekNs.longValue = now; seekBy(player, currentItemState, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, 300_000L) }
                    true
                } else false
            }
            else -> false
        }
    }
}

// Stops playback and, after a short settle delay, reconnects if nothing changed in the meantime.
private fun rebuildAfterNetworkChange(
    retryScope: CoroutineScope, currentIdState: State<String>, playbackGeneration: MutableLongState,
    activeNetwork: Ref.ObjectRef<Network?>, reconnectJob: Array<Job?>, player: ExoPlayer, currentItemState: State<MediaContent>,
    resumePending: MutableState<Boolean>, resumeMediaId: MutableState<String>, preservedPositionMs: MutableLongState, preservedDurationMs: MutableLongState,
    context: Context, reconnectInFlight: MutableState<Boolean>, reconnectFailed: MutableState<Boolean>, networkUnavailable: MutableState<Boolean>,
    reconnectMessage: MutableState<String>, reconnectAttempt: MutableIntState, sourceIndex: MutableIntState, networkHandoffJob: Array<Job?>, message: String,
) {
    // Snapshot taken when the network event arrives; the launched job compares against it after
    // the settle delay.
    val mediaIdAtEvent = currentIdState.value
    val generationAtEvent = playbackGeneration.longValue
    val networkAtEvent = activeNetwork.element
    // Only the latest network event proceeds; an earlier pending handoff is dropped before it
    // reconnects.
    networkHandoffJob[0]?.cancel()
    networkHandoffJob[0] = retryScope.launch {
        // An already failed reconnect is left as is rather than retried by a network change.
        if (reconnectFailed.value) return@launch
        reconnectJob[0]?.cancel()
        reconnectInFlight.value = false
        // Position must be captured and saved before stop and clearMediaItems below, which drop
        // the current item.
        captureResumePosition(player, currentItemState, resumePending, resumeMediaId, currentIdState, preservedPositionMs, preservedDurationMs)
        saveCurrentProgress(context, currentItemState, resumeMediaId, currentIdState, player, resumePending, preservedPositionMs, preservedDurationMs)
        // Channels never resume a position; other content resumes where it was captured.
        resumePending.value = currentItemState.value.type != ContentType.CHANNEL
        reconnectMessage.value = message
        // A failing stop or clear must not end the job before the settle delay and reconnect.
        runCatching { player.stop(); player.clearMediaItems() }
        delay(1200L)
        // Any event since the snapshot (another item, a new playback generation, a different
        // network, or loss of network) means this handoff is stale, so it exits without
        // reconnecting.
        if (currentIdState.value != mediaIdAtEvent || playbackGeneration.longValue != generationAtEvent || activeNetwork.element != networkAtEvent || networkUnavailable.value) return@launch
        startAutomaticReconnect(context, reconnectJob, player, retryScope, reconnectInFlight, reconnectFailed, networkUnavailable, currentItemState, currentIdState, networkHandoffJob, resumePending, resumeMediaId, preservedPositionMs, preservedDurationMs, reconnectMessage, reconnectAttempt, sourceIndex, playbackGeneration)
    }
}

// Builds the PlayerView used as the video surface; its own controller is disabled.
private fun createPlayerView(
    subtitlePrefs: SubtitlePreferences,
    player: ExoPlayer,
    activePlayerView: MutableState<PlayerView?>,
    screenSizeMode: MutableIntState,
    ctx: Context,
): PlayerView {
    val view = PlayerView(ctx)
    // With no built-in controller and no focusability, the view never takes focus or remote keys
    // from the composable handlers.
    view.useController = false
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    // Keeps the last frame on screen while reconnects stop and clear the player.
    view.setKeepContentOnPlayerReset(true)
    // Zero is a fully transparent shutter.
    view.setShutterBackgroundColor(0)
    applySubtitlePreferences(view, subtitlePrefs)
    activePlayerView.value = view
    // Mode 1 fills, 2 zooms, any other value fits.
    view.resizeMode = when (screenSizeMode.intValue) {
        1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    // Keeps the display awake while the player view is shown.
    view.keepScreenOn = true
    view.player = player
    return view
}
