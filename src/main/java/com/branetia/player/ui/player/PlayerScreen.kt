/*
 * Plays one media item full screen with an ExoPlayer and draws Compose overlays on top: title,
 * action buttons, a transport bar and dialogs. PlayerScreen remembers every state holder and
 * passes these same holders to top-level helpers, which read and write them through small get/set
 * accessors, so callbacks, coroutines and the composition all work on one shared set of state. A
 * LaunchedEffect keyed on the current id and playbackGeneration loads the item into the player, so
 * changing either value reloads playback. captureResumePosition keeps the preserved position and
 * duration for the item named by resumeMediaId, and the network handoff path calls it before it
 * stops the player. Remote keys go through handleRemoteKey, which seeks VOD through seekBy and
 * passes up/down steps to switchChannel on channels.
 */
package com.branetia.player.ui.player

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.SubtitlePreferences
import com.branetia.player.ui.data.SubtitleSettingsStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.RemoteInputBus
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Read and write accessors for the player screen's state holders, plus the code that
// captures the resume position.

private fun getActiveMediaId(activeMediaId: MutableState<String>): String {
    // Every get/set pair here only reads or writes the holder's value. Helpers receive the holders
    // rather than plain values, so a write made from a coroutine, listener or key callback is seen
    // by the composition that remembered the holder.
    return activeMediaId.value
}

private fun setActiveMediaId(activeMediaId: MutableState<String>, value: String) {
    activeMediaId.value = value
}

private fun getSourceIndex(sourceIndex: MutableIntState): Int {
    return sourceIndex.intValue
}

private fun setSourceIndex(sourceIndex: MutableIntState, value: Int) {
    sourceIndex.intValue = value
}

private fun getShowReport(showReport: MutableState<Boolean>): Boolean {
    return showReport.value
}

private fun setShowReport(showReport: MutableState<Boolean>, value: Boolean) {
    showReport.value = value
}

private fun getReportSavedLocally(reportSavedLocally: MutableState<Boolean>): Boolean {
    return reportSavedLocally.value
}

private fun setReportSavedLocally(reportSavedLocally: MutableState<Boolean>, value: Boolean) {
    reportSavedLocally.value = value
}

private fun getShowTracks(showTracks: MutableState<Boolean>): Boolean {
    return showTracks.value
}

private fun setShowTracks(showTracks: MutableState<Boolean>, value: Boolean) {
    showTracks.value = value
}

private fun getShowScreenSize(showScreenSize: MutableState<Boolean>): Boolean {
    return showScreenSize.value
}

private fun setShowScreenSize(showScreenSize: MutableState<Boolean>, value: Boolean) {
    showScreenSize.value = value
}

private fun getScreenSizeMode(screenSizeMode: MutableIntState): Int {
    return screenSizeMode.intValue
}

private fun setScreenSizeMode(screenSizeMode: MutableIntState, value: Int) {
    screenSizeMode.intValue = value
}

private fun getBitrateMbps(bitrateMbps: MutableDoubleState): Double {
    return bitrateMbps.doubleValue
}

private fun setBitrateMbps(bitrateMbps: MutableDoubleState, value: Double) {
    bitrateMbps.doubleValue = value
}

private fun getBufferSec(bufferSec: MutableDoubleState): Double {
    return bufferSec.doubleValue
}

private fun setBufferSec(bufferSec: MutableDoubleState, value: Double) {
    bufferSec.doubleValue = value
}

private fun getResolution(resolution: MutableState<String>): String {
    return resolution.value
}

private fun setResolution(resolution: MutableState<String>, value: String) {
    resolution.value = value
}

private fun getAudioLanguages(audioLanguages: MutableState<List<String>>): List<String> {
    return audioLanguages.value
}

private fun setAudioLanguages(audioLanguages: MutableState<List<String>>, value: List<String>) {
    audioLanguages.value = value
}

private fun getSubtitleLanguages(subtitleLanguages: MutableState<List<String>>): List<String> {
    return subtitleLanguages.value
}

private fun setSubtitleLanguages(subtitleLanguages: MutableState<List<String>>, value: List<String>) {
    subtitleLanguages.value = value
}

private fun getControlsVisible(controlsVisible: MutableState<Boolean>): Boolean {
    return controlsVisible.value
}

private fun setControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

private fun getIsInPipMode(isInPipMode: MutableState<Boolean>): Boolean {
    return isInPipMode.value
}

private fun setIsInPipMode(isInPipMode: MutableState<Boolean>, value: Boolean) {
    isInPipMode.value = value
}

/**
 * Holds a System.nanoTime() stamp. Because PlayerScreen keys its hide timer on this value, any new
 * write restarts the five-second countdown.
 */
private fun getControlPulse(controlPulse: MutableLongState): Long {
    return controlPulse.longValue
}

private fun setControlPulse(controlPulse: MutableLongState, value: Long) {
    controlPulse.longValue = value
}

private fun getCurrentPositionMs(currentPositionMs: MutableLongState): Long {
    return currentPositionMs.longValue
}

private fun setCurrentPositionMs(currentPositionMs: MutableLongState, value: Long) {
    currentPositionMs.longValue = value
}

private fun getDurationMs(durationMs: MutableLongState): Long {
    return durationMs.longValue
}

private fun setDurationMs(durationMs: MutableLongState, value: Long) {
    durationMs.longValue = value
}

private fun getSeekBarFocused(seekBarFocused: MutableState<Boolean>): Boolean {
    return seekBarFocused.value
}

private fun setSeekBarFocused(seekBarFocused: MutableState<Boolean>, value: Boolean) {
    seekBarFocused.value = value
}

private fun getActionControlFocused(actionControlFocused: MutableState<Boolean>): Boolean {
    return actionControlFocused.value
}

private fun setActionControlFocused(actionControlFocused: MutableState<Boolean>, value: Boolean) {
    actionControlFocused.value = value
}

/**
 * Holds the nanoTime of the last held-key seek; handleRemoteKey compares it with the current time
 * to enforce the 650 ms gap.
 */
private fun getLastAcceleratedSeekNs(lastAcceleratedSeekNs: MutableLongState): Long {
    return lastAcceleratedSeekNs.longValue
}

private fun setLastAcceleratedSeekNs(lastAcceleratedSeekNs: MutableLongState, value: Long) {
    lastAcceleratedSeekNs.longValue = value
}

private fun getResumeMediaId(resumeMediaId: MutableState<String>): String {
    return resumeMediaId.value
}

private fun setResumeMediaId(resumeMediaId: MutableState<String>, value: String) {
    resumeMediaId.value = value
}

private fun getPreservedPositionMs(preservedPositionMs: MutableLongState): Long {
    return preservedPositionMs.longValue
}

private fun setPreservedPositionMs(preservedPositionMs: MutableLongState, value: Long) {
    preservedPositionMs.longValue = value
}

private fun getPreservedDurationMs(preservedDurationMs: MutableLongState): Long {
    return preservedDurationMs.longValue
}

private fun setPreservedDurationMs(preservedDurationMs: MutableLongState, value: Long) {
    preservedDurationMs.longValue = value
}

private fun getResumePending(resumePending: MutableState<Boolean>): Boolean {
    return resumePending.value
}

private fun setResumePending(resumePending: MutableState<Boolean>, value: Boolean) {
    resumePending.value = value
}

private fun getNetworkUnavailable(networkUnavailable: MutableState<Boolean>): Boolean {
    return networkUnavailable.value
}

private fun setNetworkUnavailable(networkUnavailable: MutableState<Boolean>, value: Boolean) {
    networkUnavailable.value = value
}

private fun getReconnectAttempt(reconnectAttempt: MutableIntState): Int {
    return reconnectAttempt.intValue
}

private fun setReconnectAttempt(reconnectAttempt: MutableIntState, value: Int) {
    reconnectAttempt.intValue = value
}

private fun getReconnectMessage(reconnectMessage: MutableState<String?>): String? {
    return reconnectMessage.value
}

private fun setReconnectMessage(reconnectMessage: MutableState<String?>, value: String?) {
    reconnectMessage.value = value
}

private fun getReconnectFailed(reconnectFailed: MutableState<Boolean>): Boolean {
    return reconnectFailed.value
}

private fun setReconnectFailed(reconnectFailed: MutableState<Boolean>, value: Boolean) {
    reconnectFailed.value = value
}

private fun getReconnectInFlight(reconnectInFlight: MutableState<Boolean>): Boolean {
    return reconnectInFlight.value
}

private fun setReconnectInFlight(reconnectInFlight: MutableState<Boolean>, value: Boolean) {
    reconnectInFlight.value = value
}

/**
 * PlayerScreen's load effect is keyed on this value, so raising it reloads the same item without
 * changing the id.
 */
private fun getPlaybackGeneration(playbackGeneration: MutableLongState): Long {
    return playbackGeneration.longValue
}

private fun setPlaybackGeneration(playbackGeneration: MutableLongState, value: Long) {
    playbackGeneration.longValue = value
}

/**
 * Wall-clock milliseconds from System.currentTimeMillis, not nanoTime; the polling loop compares
 * it against a 15 000 ms interval.
 */
private fun getLastPersistentSaveAt(lastPersistentSaveAt: MutableLongState): Long {
    return lastPersistentSaveAt.longValue
}

private fun setLastPersistentSaveAt(lastPersistentSaveAt: MutableLongState, value: Long) {
    lastPersistentSaveAt.longValue = value
}

private fun getResumeAfterForeground(resumeAfterForeground: MutableState<Boolean>): Boolean {
    return resumeAfterForeground.value
}

private fun setResumeAfterForeground(resumeAfterForeground: MutableState<Boolean>, value: Boolean) {
    resumeAfterForeground.value = value
}

private fun getBackgroundResumePositionMs(backgroundResumePositionMs: MutableLongState): Long {
    return backgroundResumePositionMs.longValue
}

private fun setBackgroundResumePositionMs(backgroundResumePositionMs: MutableLongState, value: Long) {
    backgroundResumePositionMs.longValue = value
}

private fun getStoppedForBackground(stoppedForBackground: MutableState<Boolean>): Boolean {
    return stoppedForBackground.value
}

private fun setStoppedForBackground(stoppedForBackground: MutableState<Boolean>, value: Boolean) {
    stoppedForBackground.value = value
}

private fun getAppVisible(appVisible: MutableState<Boolean>): Boolean {
    return appVisible.value
}

private fun setAppVisible(appVisible: MutableState<Boolean>, value: Boolean) {
    appVisible.value = value
}

private fun getPlaybackEnded(playbackEnded: MutableState<Boolean>): Boolean {
    return playbackEnded.value
}

private fun setPlaybackEnded(playbackEnded: MutableState<Boolean>, value: Boolean) {
    playbackEnded.value = value
}

private fun getNextEpisodeButtonFocused(nextEpisodeButtonFocused: MutableState<Boolean>): Boolean {
    return nextEpisodeButtonFocused.value
}

private fun setNextEpisodeButtonFocused(nextEpisodeButtonFocused: MutableState<Boolean>, value: Boolean) {
    nextEpisodeButtonFocused.value = value
}

/**
 * The parameter is a read-only State because PlayerScreen passes its derivedStateOf here, which
 * can only be read.
 */
private fun getCurrentItem(currentItem: State<MediaContent>): MediaContent {
    return currentItem.value
}

/**
 * In PlayerScreen this is the same object as activeMediaId, exposed read-only, so it always
 * matches the active id.
 */
private fun getCurrentId(currentId: State<String>): String {
    return currentId.value
}

// Remembers the playback position and duration of the current non-channel item, unless a
// resume is still pending or the resume target belongs to another item.
internal fun captureResumePosition(
    player: ExoPlayer,
    currentItem: State<MediaContent>,
    resumePending: MutableState<Boolean>,
    resumeMediaId: MutableState<String>,
    currentId: State<String>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState
) {
    // Channels keep no resume position. While resumePending is set the preserved values stay
    // untouched, and a resumeMediaId that differs from the current id means those values belong to
    // another item, so they are not overwritten.
    if (getCurrentItem(currentItem).type == ContentType.CHANNEL || getResumePending(resumePending) || getResumeMediaId(resumeMediaId) != getCurrentId(currentId)) {
        return
    }

    // The player is read only when it holds an item, is not idle and reports a positive duration.
    // ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative, so that case is
    // skipped. After stop() and clearMediaItems() this check fails, so callers must capture before
    // stopping.
    if (player.mediaItemCount > 0 && player.playbackState != Player.STATE_IDLE && player.duration > 0L) {
        setPreservedPositionMs(preservedPositionMs, player.currentPosition.coerceAtLeast(0L))
        setPreservedDurationMs(preservedDurationMs, player.duration)
    }
}

private fun getActivePlayerView(activePlayerView: MutableState<PlayerView?>): PlayerView? {
    return activePlayerView.value
}

private fun setActivePlayerView(activePlayerView: MutableState<PlayerView?>, view: PlayerView) {
    activePlayerView.value = view
}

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
    reconnectMessage: MutableState<String?>,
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
    // On TV the back key is consumed on every event, up and repeats included. handlePlayerBack
    // runs only on the first ACTION_DOWN, so holding the key or releasing it does not trigger a
    // second back. BackHandler is disabled on TV, so this is the TV back path.
    if (formFactor == FormFactor.TV && key.keyCode == KeyEvent.KEYCODE_BACK) {
        if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) {
            handlePlayerBack(formFactor, reconnectFailed, onBack, currentItemState, activeMediaId, context, resumeMediaId, currentIdState, player, resumePending, preservedPositionMs, preservedDurationMs, showScreenSizeState, controlPulseState, showTracksState, showReportState, controlsVisibleState, actionControlFocusedState, seekBarFocusedState, rootFocus)
        }
        return true
    }
    // While the report, tracks or screen-size dialog is open, the key is returned unconsumed so
    // the dialog gets it.
    if (showReportState.value || showTracksState.value || showScreenSizeState.value) return false
    // MEDIA_PLAY_PAUSE counts as a select key, so it follows the same show-first, toggle-second
    // rule as D-pad center and Enter.
    val selectKey = key.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || key.keyCode == KeyEvent.KEYCODE_ENTER || key.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || key.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
    // On VOD with no action button focused, select keys are always consumed. The first press shows
    // the controls and focuses the seek bar, and play/pause toggles only if the controls were
    // already visible with the seek bar focused. For example, with hidden controls, press 1 shows
    // the bar and press 2 pauses.
    if (currentItem.type != ContentType.CHANNEL && selectKey && !actionControlFocusedState.value) {
        if (key.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) {
            val timelineWasActive = controlsVisibleState.value && seekBarFocusedState.value
            controlsVisibleState.value = true
            controlPulseState.longValue = System.nanoTime()
            // FocusRequester.requestFocus throws when its node is not attached, for example while
            // the transport bar is not composed yet, so the call is wrapped in runCatching.
            runCatching { seekFocus.requestFocus() }
            if (timelineWasActive) if (player.isPlaying) player.pause() else player.play()
        }
        return true
    }
    // Everything below reacts only to ACTION_DOWN; up events fall through unconsumed.
    if (key.action != KeyEvent.ACTION_DOWN) return false
    return when (currentItem.type) {
        ContentType.CHANNEL -> when (key.keyCode) {
            // When an action button has focus the key is left unconsumed, so D-pad navigation
            // moves between buttons instead of stepping channels. UP, previous, rewind and
            // CHANNEL_DOWN pass a step of -1.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (!actionControlFocusedState.value) {
                    switchChannel(channelQueueIds, reconnectJob, currentItemState, currentIdState, reconnectInFlight, reconnectAttempt, reconnectMessage, reconnectFailed, sourceIndex, lastPersistentSaveAt, playbackGeneration, activeMediaId, -1); true
                } else false
            }
            // DOWN, next, fast-forward and CHANNEL_UP pass a step of +1 to switchChannel.
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_CHANNEL_UP -> {
                if (!actionControlFocusedState.value) {
                    switchChannel(channelQueueIds, reconnectJob, currentItemState, currentIdState, reconnectInFlight, reconnectAttempt, reconnectMessage, reconnectFailed, sourceIndex, lastPersistentSaveAt, playbackGeneration, activeMediaId, 1); true
                } else false
            }
            else -> false
        }
        // A single press seeks one minute; a held key seeks five minutes, throttled to every 650 ms.
        else -> when (key.keyCode) {
            // Worked case: a press at t=0 passes -60 000 ms to seekBy. Auto-repeats with
            // repeatCount > 0 then pass -300 000 ms only when at least 650 000 000 ns have elapsed
            // since the stored stamp. Repeats every 50 ms therefore give roughly one five-minute
            // step per 650 ms, and the dropped repeats are still consumed.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (!actionControlFocusedState.value) {
                    controlsVisibleState.value = true
                    controlPulseState.longValue = System.nanoTime()
                    // This is a separate reading from the pulse stamp and is used only for the
                    // throttle comparison.
                    val now = System.nanoTime()
                    if (key.repeatCount == 0) seekBy(player, currentItemState, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, -60_000L)
                    else if (now - lastAcceleratedSeekNs.longValue >= 650_000_000L) { lastAcceleratedSeekNs.longValue = now; seekBy(player, currentItemState, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, -300_000L) }
                    true
                } else false
            }
            // This mirrors the left branch with positive offsets: +60 000 ms on a single press,
            // and +300 000 ms per allowed repeat.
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
internal fun rebuildAfterNetworkChange(
    retryScope: CoroutineScope, currentIdState: State<String>, playbackGeneration: MutableLongState,
    activeNetwork: Ref.ObjectRef<Network?>, reconnectJob: Array<Job?>, player: ExoPlayer, currentItemState: State<MediaContent>,
    resumePending: MutableState<Boolean>, resumeMediaId: MutableState<String>, preservedPositionMs: MutableLongState, preservedDurationMs: MutableLongState,
    context: Context, reconnectInFlight: MutableState<Boolean>, reconnectFailed: MutableState<Boolean>, networkUnavailable: MutableState<Boolean>,
    reconnectMessage: MutableState<String?>, reconnectAttempt: MutableIntState, sourceIndex: MutableIntState, networkHandoffJob: Array<Job?>, message: String,
) {
    // The id, generation and default network are captured before the delay. After the wait, any
    // difference means a newer event or a user action has taken over.
    val mediaIdAtEvent = currentIdState.value
    val generationAtEvent = playbackGeneration.longValue
    val networkAtEvent = activeNetwork.element
    // Only the newest network event proceeds. Each call cancels the previous handoff coroutine, so
    // a burst of callbacks collapses into the last one.
    networkHandoffJob[0]?.cancel()
    networkHandoffJob[0] = retryScope.launch {
        // When the failure dialog is already up, nothing is restarted behind it.
        if (reconnectFailed.value) return@launch
        // Any running reconnect is cancelled and the in-flight flag is cleared, so the
        // startAutomaticReconnect call below starts from a clean flag.
        reconnectJob[0]?.cancel()
        reconnectInFlight.value = false
        // This must run before stop() and clearMediaItems(), because captureResumePosition skips
        // an idle player or one with no items.
        captureResumePosition(player, currentItemState, resumePending, resumeMediaId, currentIdState, preservedPositionMs, preservedDurationMs)
        saveCurrentProgress(context, currentItemState, resumeMediaId, currentIdState, player, resumePending, preservedPositionMs, preservedDurationMs)
        // For VOD, resumePending is set so later captures cannot overwrite the just-preserved
        // position while no media is loaded.
        resumePending.value = currentItemState.value.type != ContentType.CHANNEL
        reconnectMessage.value = message
        runCatching { player.stop(); player.clearMediaItems() }
        // The 1.2 s pause lets the network settle. The reconnect is abandoned if the item or
        // generation changed, the default network changed again, or the network is marked
        // unavailable.
        delay(1200L)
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
    // The built-in controller is off and the view cannot take focus, so remote keys stay with the
    // Compose root and seek-bar focus requesters.
    view.useController = false
    view.isFocusable = false
    view.isFocusableInTouchMode = false
    // With this set, the last frame stays on screen when the player is stopped or cleared, as in
    // the network handoff path.
    view.setKeepContentOnPlayerReset(true)
    // A fully transparent shutter.
    view.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
    view.applySubtitlePreferences(subtitlePrefs)
    // The created view is stored so other code can reach the current PlayerView through
    // activePlayerView.
    activePlayerView.value = view
    // Mode 0 or any unknown value gives FIT, 1 gives FILL and 2 gives ZOOM; ScreenSizeOptions
    // writes screenSizeMode.
    view.resizeMode = when (screenSizeMode.intValue) {
        1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    // The view keeps the screen on while attached, in addition to the window flag PlayerScreen
    // sets.
    view.keepScreenOn = true
    view.player = player
    return view
}

// Transport bar for VOD playback: a play/pause label, the current position, a seek
// slider (or a read-only progress track on TV) and the total duration.
@Composable
private fun VodTransportBar(
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    formFactor: FormFactor,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onInteraction: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onDpadUpHandled: (() -> Boolean)? = null,
    modifier: Modifier = Modifier,
) {
    // Worked case: 1 800 000 ms played of 7 200 000 ms gives 0.25. An unknown or zero duration
    // gives 0f and avoids division by zero, and the clamp handles a position that briefly exceeds
    // the duration.
    val playbackFraction = if (durationMs > 0L) {
        (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // This is seeded once from the first fraction; the effect below keeps it in step afterwards.
    var draggingFraction by remember { mutableFloatStateOf(playbackFraction) }
    var isDragging by remember { mutableStateOf(false) }
    // Follow the playback position while the user is not dragging the slider.
    LaunchedEffect(playbackFraction, isDragging) {
        if (!isDragging) {
            draggingFraction = playbackFraction
        }
    }
    // The whole bar is one focus target, and clicking or selecting it calls onTogglePlay.
    FocusSurface(
        modifier = modifier
            .fillMaxWidth()
            .height(if (formFactor == FormFactor.TV) 68.dp else 58.dp),
        formFactor = formFactor,
        onClick = onTogglePlay,
        normalColor = Color(0xB8151519),
        focusedColor = Color(0xDD2B2B30),
        cornerRadius = 14,
        scaleOnFocus = 1f,
        onFocusChange = onFocusChange,
        onDpadUpHandled = onDpadUpHandled,
    ) { contentColor ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph shows the current state: a pause bar while playing and a play arrow while
            // paused.
            Text(
                text = if (isPlaying) "Ⅱ" else "▶",
                color = GoldYellow,
                fontSize = 19.sp,
            )
            Spacer(modifier = Modifier.width(14.dp))
            // While dragging, the time label previews the drag target. For example, 0.5 × 5 400
            // 000 ms = 2 700 000 ms, shown as 45:00.
            val previewPositionMs = if (isDragging && durationMs > 0) {
                (draggingFraction * durationMs).toLong()
            } else {
                positionMs
            }
            Text(
                text = formatPlaybackTime(previewPositionMs),
                color = contentColor,
                fontSize = 11.sp,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // On TV no Slider is drawn, so the track only reflects playback; position changes come
            // from the remote keys in handleRemoteKey.
            if (formFactor == FormFactor.TV) {
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .height(18.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .align(Alignment.Center)
                            .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(999.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(playbackFraction)
                                .fillMaxHeight()
                                .background(GoldYellow, RoundedCornerShape(999.dp)),
                        )
                    }
                    val tvThumbSize = 14.dp
                    // The thumb travels the track width minus its own 14 dp, so at fraction 1 its
                    // right edge meets the end. On a 300 dp track the travel is 286 dp, and at
                    // 0.25 the offset is 71.5 dp. The clamp keeps the travel at zero on tracks
                    // narrower than the thumb.
                    val thumbTravel = (maxWidth - tvThumbSize).coerceAtLeast(0.dp)
                    Box(
                        modifier = Modifier
                            .offset(x = thumbTravel * playbackFraction)
                            .align(Alignment.CenterStart)
                            .size(tvThumbSize)
                            .background(GoldYellow, CircleShape),
                    )
                }
            } else {
                // Dragging only updates local state and restarts the hide timer. The seek is
                // issued once, when the drag finishes. The slider is disabled while the duration
                // is unknown.
                Slider(
                    value = draggingFraction,
                    onValueChange = { value ->
                        isDragging = true
                        draggingFraction = value.coerceIn(0f, 1f)
                        onInteraction()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = durationMs > 0L,
                    onValueChangeFinished = {
                        if (durationMs > 0L) {
                            // The fraction is converted back to milliseconds: 0.25 × 7 200 000
                            // gives a seek to 1 800 000 ms.
                            onSeekTo((draggingFraction * durationMs).toLong())
                        }
                        isDragging = false
                        onInteraction()
                    },
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = formatPlaybackTime(durationMs),
                color = contentColor,
                fontSize = 11.sp,
            )
            Spacer(modifier = Modifier.width(14.dp))
            // This hint matches the one-minute press and five-minute hold steps in
            // handleRemoteKey.
            if (formFactor == FormFactor.TV) {
                Text(
                    text = "◀ ▶ 1 min • hold 5 min",
                    color = GoldMuted,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Negative input is treated as zero, and sub-second parts are truncated. Hours appear only when
 * non-zero and are not padded: 3 725 000 ms gives 1:02:05, and 65 000 ms gives 01:05.
 */
private fun formatPlaybackTime(ms: Long): String {
    val total = (ms.coerceAtLeast(0L)) / 1000L
    val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * A compact 40 dp action button: dark when unfocused and gold when focused. onFocus reports focus
 * changes to the caller.
 */
@Composable
private fun PlayerButton(label: String, formFactor: FormFactor, modifier: Modifier = Modifier,
                         onFocus: (Boolean) -> Unit = {}, onClick: () -> Unit) {
    FocusSurface(modifier.height(40.dp), formFactor, onClick, normalColor = Color(0xCC18181C),
        focusedColor = GoldYellow, normalTextColor = Color.White, focusedTextColor = Color.Black,
        cornerRadius = 10, onFocusChange = onFocus) { contentColor ->
        Box(Modifier.fillMaxHeight().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            // contentColor is the colour FocusSurface passes to its content. It matches the white
            // or black text colour given above for the dark unfocused and gold focused backgrounds.
            Text(label, color = contentColor, fontSize = 11.sp)
        }
    }
}

@Composable
private fun ReportDialog(onDismiss: () -> Unit, onSent: (String) -> Unit) {
    // Each label is passed to onSent exactly as written, and the list order is the display order.
    val issues = listOf("يعلق / Buffering", "ما فيه ترجمة / No subtitles", "الترجمة غير متزامنة / Subtitle sync",
        "الصوت غير عن الصورة / Audio sync", "ما فيه صوت / No audio", "الفيديو ما يشتغل / Video not playing",
        "الجودة ضعيفة / Poor quality", "فيلم أو حلقة غلط / Wrong content", "مشكلة ثانية / Other")
    // There is no confirm button: choosing an issue is the confirm action, and Cancel or an
    // outside tap dismisses the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { ReportDialogDismissButton(onDismiss) },
        title = { ReportDialogTitle() },
        text = { ReportDialogIssues(issues, onSent) }
    )
}

// Scrollable list of report issues, one full-width button per issue.
@Composable
private fun ReportDialogIssues(issues: List<String>, onSent: (String) -> Unit) {
    // The height is capped at 430 dp with vertical scrolling, so the list stays reachable on short
    // screens.
    Column(
        modifier = Modifier
            .heightIn(max = 430.dp)
            .verticalScroll(rememberScrollState())
    ) {
        for (issue in issues) {
            TextButton(
                onClick = { onSent(issue) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(issue)
            }
        }
    }
}

@Composable
private fun ReportDialogDismissButton(onDismiss: () -> Unit) {
    // This button only calls onDismiss.
    TextButton(onClick = onDismiss) {
        ArabicText("Cancel")
    }
}

/**
 * TextDirection.Content takes the direction from the first strong character, so labels beginning
 * with Arabic lay out right-to-left and English ones left-to-right.
 */
@Composable
private fun ArabicText(text: String) = Text(text, style = LocalTextStyle.current.copy(textDirection = TextDirection.Content))

@Composable
private fun ReportDialogTitle() = ArabicText("Report a problem")

/**
 * This is the player screen's composable. It owns all state and the ExoPlayer, wires the listener,
 * lifecycle, network and remote-key handlers through DisposableEffects, and draws the overlays.
 */
@Composable
fun PlayerScreen(
    formFactor: FormFactor,
    strings: AppStrings,
    mediaId: String,
    playbackMode: PlaybackMode,
    showNetworkOverlay: Boolean,
    reportEnabled: Boolean = true,
    channelQueueIds: List<String> = emptyList(),
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Activity is null when the context is not an Activity. The keep-screen-on, lifecycle and PiP
    // paths then receive null.
    val activity = context as? Activity
    val retryScope = rememberCoroutineScope()
    // ensurePlaybackItem runs once, when this holder is first remembered. After that, the active
    // id changes only through writes to activeMediaId by the helpers it is passed to.
    val activeMediaId = remember { OfflineDownloadManager.ensurePlaybackItem(context, mediaId); mutableStateOf(mediaId) }
    // This recomputes only when activeMediaId changes. An id unknown to ContentRepository yields a
    // MOVIE placeholder, so the item is never null.
    val currentItem = remember { derivedStateOf { getActiveMediaId(activeMediaId).let { ContentRepository.find(it) ?: MediaContent(it, "", ContentType.MOVIE, "") } } }
    // This is the same holder as activeMediaId, typed read-only, so both names always give the
    // same id.
    val currentId: State<String> = activeMediaId
    val sourceIndex = remember { mutableIntStateOf(0) }
    val showReport = remember { mutableStateOf(false) }
    val reportSavedLocally = remember { mutableStateOf(false) }
    val showTracks = remember { mutableStateOf(false) }
    val showScreenSize = remember { mutableStateOf(false) }
    val screenSizeMode = remember { mutableIntStateOf(0) }
    val bitrateMbps = remember { mutableDoubleStateOf(0.0) }
    val bufferSec = remember { mutableDoubleStateOf(0.0) }
    val resolution = remember { mutableStateOf("") }
    val audioLanguages = remember { mutableStateOf(emptyList<String>()) }
    val subtitleLanguages = remember { mutableStateOf(emptyList<String>()) }
    val controlsVisible = remember { mutableStateOf(true) }
    val isInPipMode = remember { mutableStateOf(false) }
    // The stamp starts at entry time, so the first hide countdown begins as soon as the screen
    // appears.
    val controlPulse = remember { mutableLongStateOf(System.nanoTime()) }
    val currentPositionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val seekBarFocused = remember { mutableStateOf(false) }
    val actionControlFocused = remember { mutableStateOf(false) }
    val nextEpisodeButtonFocused = remember { mutableStateOf(false) }
    val lastAcceleratedSeekNs = remember { mutableLongStateOf(0L) }
    // This stays empty until the load effect assigns the current item's id.
    val resumeMediaId = remember { mutableStateOf("") }
    val preservedPositionMs = remember { mutableLongStateOf(0L) }
    val preservedDurationMs = remember { mutableLongStateOf(0L) }
    val resumePending = remember { mutableStateOf(false) }
    val networkUnavailable = remember { mutableStateOf(false) }
    val reconnectAttempt = remember { mutableIntStateOf(0) }
    val reconnectMessage = remember { mutableStateOf<String?>(null) }
    val reconnectFailed = remember { mutableStateOf(false) }
    val reconnectInFlight = remember { mutableStateOf(false) }
    val playbackGeneration = remember { mutableLongStateOf(0L) }
    val lastPersistentSaveAt = remember { mutableLongStateOf(0L) }
    val resumeAfterForeground = remember { mutableStateOf(false) }
    val backgroundResumePositionMs = remember { mutableLongStateOf(0L) }
    val stoppedForBackground = remember { mutableStateOf(false) }
    val appVisible = remember { mutableStateOf(true) }
    val playbackEnded = remember { mutableStateOf(false) }
    val activePlayerView = remember { mutableStateOf<PlayerView?>(null) }
    val rootFocus = remember { FocusRequester() }
    val seekFocus = remember { FocusRequester() }
    val nextEpisodeFocus = remember { FocusRequester() }
    val screenSizeButtonFocus = remember { FocusRequester() }
    val screenSizeFirstFocus = remember { FocusRequester() }
    // Single-element arrays act as mutable boxes, so helpers and callbacks can cancel and replace
    // the current job across calls.
    val reconnectJob = remember { arrayOfNulls<Job>(1) }
    val networkHandoffJob = remember { arrayOfNulls<Job>(1) }
    // Subtitle preferences are read once per screen and applied when the PlayerView is created.
    val subtitlePrefs = remember { SubtitleSettingsStore.load(context) }
    // Reading the derived state here makes the composition re-run whenever the active id changes.
    val item = getCurrentItem(currentItem)
    // The series parent comes from the first category id with the series_parent: prefix;
    // "series_parent:abc" yields "abc".
    val seriesParentId = item.goldCategoryIds.firstOrNull { it.startsWith("series_parent:") }?.removePrefix("series_parent:")
    // With episodes [e1, e2, e3] and current e2, dropWhile leaves [e2, e3] and index 1 gives e3.
    // When the current item is last or missing from the list, the result is null and no
    // next-episode button appears.
    val nextEpisode = seriesParentId?.let { ContentRepository.episodesForSeries(it).dropWhile { e -> e.id != item.id }.getOrNull(1) }
    // The player is remembered without keys, so the buffer sizes and media source factory are
    // fixed by playbackMode and by the type of the item shown at first composition.
    val player = remember {
        // The settings' playback mode picks the buffer sizes: min, max, to start, after a stall.
        val (minMs, maxMs, startMs, rebufferMs) = when (playbackMode) {
            // The fast modes start playback after 1 s buffered and resume 2 s after a stall.
            // STABLE keeps 50–120 s buffered and waits 5 s before starting.
            PlaybackMode.FAST, PlaybackMode.LOW_LATENCY -> listOf(10_000, 30_000, 1_000, 2_000)
            PlaybackMode.STABLE -> listOf(50_000, 120_000, 5_000, 10_000)
            else -> listOf(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
        }
        // Only non-channel items get a DefaultMediaSourceFactory built on SmartVodCache's data
        // source factory; channels use the builder's default.
        ExoPlayer.Builder(context).setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(minMs, maxMs, startMs, rebufferMs).build())
            .apply { if (item.type != ContentType.CHANNEL) setMediaSourceFactory(DefaultMediaSourceFactory(SmartVodCache.dataSourceFactory(context))) }.build()
    }
    // The listener is added once per player. It and the shared stableResetJob box are handed to
    // PlaybackDisposable together with the player for disposal.
    DisposableEffect(player) {
        val stableResetJob = Ref.ObjectRef<Job?>()
        val listener = PlayerScreenListener(stableResetJob, reconnectInFlight, context, reconnectJob, player, retryScope, reconnectFailed, networkUnavailable, currentItem, currentId, networkHandoffJob, resumePending, resumeMediaId, preservedPositionMs, preservedDurationMs, reconnectMessage, reconnectAttempt, sourceIndex, playbackGeneration, lastPersistentSaveAt, playbackEnded, controlsVisible, controlPulse, audioLanguages, subtitleLanguages)
        player.addListener(listener)
        PlaybackDisposable(stableResetJob, reconnectJob, player, listener, currentItem, context, resumeMediaId, currentId, resumePending, preservedPositionMs, preservedDurationMs)
    }
    // Loads the current item from its downloaded copy or its source at sourceIndex, at the saved position (a finished item from its start).
    LaunchedEffect(getCurrentId(currentId), getPlaybackGeneration(playbackGeneration)) {
        // Saved progress is ignored for channels and above a fraction of 0.949, so an item saved
        // at 0.96 loads at 0 ms.
        val saved = PlaybackProgressStore.get(item.id)?.takeIf { item.type != ContentType.CHANNEL && it.fraction <= 0.949f }
        setPreservedPositionMs(preservedPositionMs, saved?.positionMs ?: 0L)
        setPreservedDurationMs(preservedDurationMs, saved?.durationMs ?: 0L)
        // This ties the preserved values to this item. For VOD, resumePending is then set, so
        // captureResumePosition leaves the saved start alone.
        setResumeMediaId(resumeMediaId, item.id)
        setResumePending(resumePending, item.type != ContentType.CHANNEL)
        // The source is the downloaded file for VOD first, then streamUrls[sourceIndex]. If
        // neither exists, or sourceIndex is out of range, nothing is prepared and the effect ends
        // in startAutomaticReconnect.
        val uri = OfflineDownloadManager.localFile(context, item.id)?.takeIf { item.type != ContentType.CHANNEL }?.let { Uri.fromFile(it).toString() }
            ?: item.streamUrls.getOrNull(getSourceIndex(sourceIndex))
            ?: return@LaunchedEffect startAutomaticReconnect(context, reconnectJob, player, retryScope, reconnectInFlight, reconnectFailed, networkUnavailable, currentItem, currentId, networkHandoffJob, resumePending, resumeMediaId, preservedPositionMs, preservedDurationMs, reconnectMessage, reconnectAttempt, sourceIndex, playbackGeneration)
        // The start position is passed with the item, so playback begins there without a separate
        // seek.
        player.setMediaItem(MediaItem.Builder().setMediaId(item.id).setUri(uri).build(), getPreservedPositionMs(preservedPositionMs))
        player.prepare()
        // With playWhenReady set after prepare, playback begins as soon as enough data is
        // buffered.
        player.playWhenReady = true
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Every lifecycle event is forwarded to onPlayerLifecycleEvent. The observer is re-registered
    // only if the lifecycle object changes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { owner, event -> onPlayerLifecycleEvent(activity, player, reconnectJob, appVisible, stoppedForBackground, isInPipMode, controlsVisible, resumeAfterForeground, backgroundResumePositionMs, currentItem, context, resumeMediaId, currentId, resumePending, preservedPositionMs, preservedDurationMs, reconnectInFlight, owner, event) }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    DisposableEffect(activity) {
        // This sets the keep-screen-on window flag while the screen is composed; with no activity
        // the call is skipped.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }
    // A fresh network callback, last-network box and flags are built for each media id.
    // callbackDisposed is shared with the disposable, which also receives the handoff job box.
    // When ConnectivityManager is unavailable, no callback is registered.
    DisposableEffect(getCurrentId(currentId)) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val callbackDisposed = Ref.BooleanRef()
        val callback = PlayerNetworkCallback(retryScope, callbackDisposed, getCurrentId(currentId), Ref.ObjectRef<Network?>(), Ref.BooleanRef(), networkHandoffJob, reconnectJob, currentId, networkUnavailable, reconnectInFlight, player, currentItem, resumePending, resumeMediaId, preservedPositionMs, preservedDurationMs, context, reconnectFailed, reconnectMessage, playbackGeneration, reconnectAttempt, sourceIndex)
        if (cm == null) NoOpDisposable() else { cm.registerDefaultNetworkCallback(callback); NetworkCallbackDisposable(callbackDisposed, networkHandoffJob, this, cm, callback) }
    }
    DisposableEffect(player) {
        // The interceptor's Boolean result is handleRemoteKey's result, which tells RemoteInputBus
        // whether the key was consumed.
        RemoteInterceptorDisposable(RemoteInputBus.installInterceptor { key ->
            handleRemoteKey(formFactor, getCurrentItem(currentItem), player, channelQueueIds, reconnectJob, currentItem, currentId, reconnectInFlight, reconnectAttempt, reconnectMessage, reconnectFailed, sourceIndex, lastPersistentSaveAt, playbackGeneration, activeMediaId, resumePending, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, lastAcceleratedSeekNs, resumeMediaId, context, showReport, showTracks, showScreenSize, controlPulse, controlsVisible, actionControlFocused, seekBarFocused, rootFocus, seekFocus, onBack, key)
        })
    }
    // Every key on the bus is also collected with RemoteKeyCollector, which receives the
    // controls-visible and pulse holders.
    LaunchedEffect(Unit) { RemoteInputBus.keys.collect(RemoteKeyCollector(controlsVisible, controlPulse)) }
    // Each new pulse value cancels the previous countdown. With a pulse at t and another key at
    // t+3 s, the controls hide at t+8 s. Controls hide only while playing, so a paused player
    // keeps them visible.
    LaunchedEffect(getControlPulse(controlPulse)) { delay(5_000L); if (player.isPlaying) setControlsVisible(controlsVisible, false) }
    LaunchedEffect(getControlsVisible(controlsVisible)) {
        // Hidden controls return focus to the root so its key handler receives keys. Shown
        // controls on TV VOD move focus to the seek bar.
        if (!getControlsVisible(controlsVisible)) runCatching { rootFocus.requestFocus() }
        else if (formFactor == FormFactor.TV && item.type != ContentType.CHANNEL) requestSeekFocus(seekFocus)
    }
    // Position, stats and a progress save every 15 s while playing.
    LaunchedEffect(player) {
        // The loop runs until the effect leaves composition, sampling the player once per second.
        while (true) {
            setCurrentPositionMs(currentPositionMs, player.currentPosition.coerceAtLeast(0L))
            setDurationMs(durationMs, player.duration.coerceAtLeast(0L))
            // Bits per second become Mbps: 8 000 000 gives 8.0. An unknown bitrate, which is
            // negative, is clamped to 0.
            setBitrateMbps(bitrateMbps, (player.videoFormat?.bitrate ?: 0).coerceAtLeast(0) / 1_000_000.0)
            // totalBufferedDuration is in milliseconds, so 12 500 becomes 12.5 s.
            setBufferSec(bufferSec, player.totalBufferedDuration / 1000.0)
            // Resolution stays empty until the player reports a video width.
            setResolution(resolution, player.videoSize.let { if (it.width > 0) "${it.width}x${it.height}" else "" })
            // Progress is saved only while playing, and at most once per 15 000 ms of wall-clock
            // time since the last recorded save.
            if (player.isPlaying && System.currentTimeMillis() - getLastPersistentSaveAt(lastPersistentSaveAt) >= 15_000L) {
                saveCurrentProgress(context, currentItem, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs)
                setLastPersistentSaveAt(lastPersistentSaveAt, System.currentTimeMillis())
            }
            delay(1_000L)
        }
    }
    // A single back action is shared by the system back handler and the in-screen paths.
    val back = { handlePlayerBack(formFactor, reconnectFailed, onBack, currentItem, activeMediaId, context, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs, showScreenSize, controlPulse, showTracks, showReport, controlsVisible, actionControlFocused, seekBarFocused, rootFocus) }
    // The system back handler is enabled only off TV; on TV, back is handled by handleRemoteKey.
    BackHandler(formFactor != FormFactor.TV, back)
    // Action button focus raises actionControlFocused, which makes handleRemoteKey leave arrows
    // and select keys to focus navigation.
    val onActionFocus: (Boolean) -> Unit = { setActionControlFocused(actionControlFocused, it) }
    // The root box owns rootFocus and previews keys before its children. A tap shows the controls
    // and restarts the hide timer.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus)
            .onPreviewKeyEvent(PlayerScreenKeyHandler(formFactor, nextEpisode != null, item, reconnectFailed, onBack, currentItem, activeMediaId, context, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs, showScreenSize, controlPulse, showTracks, showReport, controlsVisible, actionControlFocused, seekBarFocused, rootFocus, nextEpisodeButtonFocused, nextEpisodeFocus, screenSizeButtonFocus, seekFocus))
            .clickable { setControlsVisible(controlsVisible, true); setControlPulse(controlPulse, System.nanoTime()) },
    ) {
        // The factory builds the view once; update runs on recomposition and receives the same
        // view.
        AndroidView(
            factory = { ctx -> createPlayerView(subtitlePrefs, player, activePlayerView, screenSizeMode, ctx) },
            modifier = Modifier.fillMaxSize(),
            update = { view -> configurePlayerView(player, subtitlePrefs, activePlayerView, screenSizeMode, view) },
        )
        Column(Modifier.align(Alignment.TopEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
            getReconnectMessage(reconnectMessage)?.let { Text(it, color = GoldYellow, fontSize = 13.sp) }
            // With 8.0 Mbps, 12 s buffered and 1920x1080, the overlay reads "8.0 Mbps  12 s
            // 1920x1080".
            if (showNetworkOverlay) Text("%.1f Mbps  %.0f s  %s".format(getBitrateMbps(bitrateMbps), getBufferSec(bufferSec), getResolution(resolution)), color = Color.White, fontSize = 11.sp)
        }
        // Controls are hidden in picture-in-picture even when controlsVisible is true.
        if (getControlsVisible(controlsVisible) && !getIsInPipMode(isInPipMode)) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(item.title, color = Color.White, fontSize = 18.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlayerButton("Audio / Subtitles", formFactor, onFocus = onActionFocus) { setShowTracks(showTracks, true) }
                    PlayerButton("Fit / Fill / Zoom", formFactor, Modifier.focusRequester(screenSizeButtonFocus), onActionFocus) { setShowScreenSize(showScreenSize, true) }
                    if (reportEnabled) PlayerButton(strings.report, formFactor, onFocus = onActionFocus) { setShowReport(showReport, true) }
                    PlayerButton("PiP", formFactor, onFocus = onActionFocus) { enterPictureInPicture(activity, isInPipMode, controlsVisible) }
                    // This button tracks its own focus flag besides the shared action flag. The
                    // key handler and the transport bar's D-pad-up path both use its focus
                    // requester.
                    if (nextEpisode != null) PlayerButton("Next episode", formFactor, Modifier.focusRequester(nextEpisodeFocus), { setNextEpisodeButtonFocused(nextEpisodeButtonFocused, it); onActionFocus(it) }) {
                        playNextEpisode(nextEpisode, seriesParentId, reconnectJob, context, currentItem, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs, reconnectInFlight, reconnectAttempt, reconnectMessage, reconnectFailed, sourceIndex, lastPersistentSaveAt, playbackGeneration, playbackEnded, currentPositionMs, durationMs, controlsVisible, controlPulse, activeMediaId)
                    }
                }
                // The transport bar is shown for VOD only. Slider seeks go through
                // seekToReadyPosition, and D-pad up from the bar calls requestNextEpisodeFocus.
                if (item.type != ContentType.CHANNEL) VodTransportBar(
                    getCurrentPositionMs(currentPositionMs), getDurationMs(durationMs), player.isPlaying, formFactor,
                    onTogglePlay = { if (player.isPlaying) player.pause() else player.play() },
                    onSeekTo = { seekToReadyPosition(player, currentItem, resumePending, reconnectInFlight, networkUnavailable, preservedPositionMs, preservedDurationMs, currentPositionMs, it) },
                    onInteraction = { setControlPulse(controlPulse, System.nanoTime()) },
                    onFocusChange = { setSeekBarFocused(seekBarFocused, it) },
                    onDpadUpHandled = { requestNextEpisodeFocus(nextEpisodeFocus) },
                    modifier = Modifier.focusRequester(seekFocus),
                )
            }
        }
        // Each choice rebuilds trackSelectionParameters from the current ones. Picking a subtitle
        // re-enables text tracks before setting the preferred language, and turning subtitles off
        // disables the text track type.
        if (getShowTracks(showTracks)) TrackDialog(getAudioLanguages(audioLanguages), getSubtitleLanguages(subtitleLanguages),
            onAudio = { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setPreferredAudioLanguage(it).build() },
            onSubtitle = { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setPreferredTextLanguage(it).build() },
            onSubtitleOff = { player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build() },
            onDismiss = { setShowTracks(showTracks, false) })
        // The dialog is dismissed by tapping outside or by its own dismiss button; the options
        // write screenSizeMode, which the view's update reads.
        if (getShowScreenSize(showScreenSize)) AlertDialog(onDismissRequest = { setShowScreenSize(showScreenSize, false) },
            confirmButton = { ScreenSizeDismissButton(showScreenSize, controlPulse) },
            text = { ScreenSizeOptions(formFactor, screenSizeFirstFocus, screenSizeMode, showScreenSize, controlPulse) })
        // A missing season or episode becomes 0, so season 2 with no episode gives "S2 E0". The
        // parent title is empty when the item is not part of a series or the parent cannot be
        // found.
        if (getShowReport(showReport)) ReportDialog(onDismiss = { setShowReport(showReport, false) }) { issue ->
            val parentSeriesTitle = seriesParentId?.let { ContentRepository.find(it)?.title }.orEmpty()
            submitReport(context, seriesParentId != null, parentSeriesTitle, "S${item.season ?: 0} E${item.episode ?: 0}", item, retryScope, showReport, controlPulse, item.title, currentId, reportSavedLocally, issue)
        }
        // The failure dialog's only action is to leave the player through leavePlayer, which
        // receives the state needed to save progress.
        if (getReconnectFailed(reconnectFailed)) ConnectionFailureDialog(strings.back) {
            leavePlayer(onBack, currentItem, activeMediaId, context, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs)
        }
    }
}
