package com.branetia.player.ui.player

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

// Read and write accessors for the player screen's state holders, plus the code that
// captures the resume position.

private fun getActiveMediaId(activeMediaId: MutableState<String>): String {
    // Reading through State during composition subscribes the caller, so a later write to the same
    // holder recomposes whatever read it here.
    val r_value = activeMediaId
    return r_value.value
}

/**
 * Each setter writes straight to the snapshot state, and any composition that read the holder is
 * recomposed; none of these setters checks or clamps the value.
 */
private fun setActiveMediaId(activeMediaId: MutableState<String>, value: String) {
    activeMediaId.value = value
}

/**
 * The Int, Long and Double holders use the primitive accessors of their Compose state types, so
 * reads and writes do not box the number.
 */
private fun getSourceIndex(sourceIndex: MutableIntState): Int {
    val r_value = sourceIndex
    return r_value.intValue
}

private fun setSourceIndex(sourceIndex: MutableIntState, value: Int) {
    sourceIndex.intValue = value
}

private fun getShowReport(showReport: MutableState<Boolean>): Boolean {
    val r_value = showReport
    return r_value.value
}

private fun setShowReport(showReport: MutableState<Boolean>, value: Boolean) {
    showReport.value = value
}

private fun getReportSavedLocally(reportSavedLocally: MutableState<Boolean>): Boolean {
    val r_value = reportSavedLocally
    return r_value.value
}

private fun setReportSavedLocally(reportSavedLocally: MutableState<Boolean>, value: Boolean) {
    reportSavedLocally.value = value
}

private fun getShowTracks(showTracks: MutableState<Boolean>): Boolean {
    val r_value = showTracks
    return r_value.value
}

private fun setShowTracks(showTracks: MutableState<Boolean>, value: Boolean) {
    showTracks.value = value
}

private fun getShowScreenSize(showScreenSize: MutableState<Boolean>): Boolean {
    val r_value = showScreenSize
    return r_value.value
}

private fun setShowScreenSize(showScreenSize: MutableState<Boolean>, value: Boolean) {
    showScreenSize.value = value
}

private fun getScreenSizeMode(screenSizeMode: MutableIntState): Int {
    val r_value = screenSizeMode
    return r_value.intValue
}

private fun setScreenSizeMode(screenSizeMode: MutableIntState, value: Int) {
    screenSizeMode.intValue = value
}

private fun getBitrateMbps(bitrateMbps: MutableDoubleState): Double {
    val r_value = bitrateMbps
    return r_value.doubleValue
}

private fun setBitrateMbps(bitrateMbps: MutableDoubleState, value: Double) {
    bitrateMbps.doubleValue = value
}

private fun getBufferSec(bufferSec: MutableDoubleState): Double {
    val r_value = bufferSec
    return r_value.doubleValue
}

private fun setBufferSec(bufferSec: MutableDoubleState, value: Double) {
    bufferSec.doubleValue = value
}

private fun getResolution(resolution: MutableState<String>): String {
    val r_value = resolution
    return r_value.value
}

private fun setResolution(resolution: MutableState<String>, value: String) {
    resolution.value = value
}

private fun getAudioLanguages(audioLanguages: MutableState<List<String>>): List<String> {
    val r_value = audioLanguages
    return r_value.value
}

/**
 * Only replacing the whole list is observed. Changing a list already held in this state in place
 * would not notify readers, so a new list has to be passed here.
 */
private fun setAudioLanguages(audioLanguages: MutableState<List<String>>, value: List<String>) {
    audioLanguages.value = value
}

private fun getSubtitleLanguages(subtitleLanguages: MutableState<List<String>>): List<String> {
    val r_value = subtitleLanguages
    return r_value.value
}

private fun setSubtitleLanguages(subtitleLanguages: MutableState<List<String>>, value: List<String>) {
    subtitleLanguages.value = value
}

private fun getControlsVisible(controlsVisible: MutableState<Boolean>): Boolean {
    val r_value = controlsVisible
    return r_value.value
}

private fun setControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

private fun getIsInPipMode(isInPipMode: MutableState<Boolean>): Boolean {
    val r_value = isInPipMode
    return r_value.value
}

private fun setIsInPipMode(isInPipMode: MutableState<Boolean>, value: Boolean) {
    isInPipMode.value = value
}

private fun getControlPulse(controlPulse: MutableLongState): Long {
    val r_value = controlPulse
    return r_value.longValue
}

private fun setControlPulse(controlPulse: MutableLongState, value: Long) {
    controlPulse.longValue = value
}

/**
 * The position is kept in milliseconds as a Long; nothing here ties it to the player's own clock,
 * so callers must keep it in step.
 */
private fun getCurrentPositionMs(currentPositionMs: MutableLongState): Long {
    val r_value = currentPositionMs
    return r_value.longValue
}

private fun setCurrentPositionMs(currentPositionMs: MutableLongState, value: Long) {
    currentPositionMs.longValue = value
}

private fun getDurationMs(durationMs: MutableLongState): Long {
    val r_value = durationMs
    return r_value.longValue
}

private fun setDurationMs(durationMs: MutableLongState, value: Long) {
    durationMs.longValue = value
}

private fun getSeekBarFocused(seekBarFocused: MutableState<Boolean>): Boolean {
    val r_value = seekBarFocused
    return r_value.value
}

private fun setSeekBarFocused(seekBarFocused: MutableState<Boolean>, value: Boolean) {
    seekBarFocused.value = value
}

private fun getActionControlFocused(actionControlFocused: MutableState<Boolean>): Boolean {
    val r_value = actionControlFocused
    return r_value.value
}

private fun setActionControlFocused(actionControlFocused: MutableState<Boolean>, value: Boolean) {
    actionControlFocused.value = value
}

private fun getLastAcceleratedSeekNs(lastAcceleratedSeekNs: MutableLongState): Long {
    val r_value = lastAcceleratedSeekNs
    return r_value.longValue
}

private fun setLastAcceleratedSeekNs(lastAcceleratedSeekNs: MutableLongState, value: Long) {
    lastAcceleratedSeekNs.longValue = value
}

private fun getResumeMediaId(resumeMediaId: MutableState<String>): String {
    val r_value = resumeMediaId
    return r_value.value
}

private fun setResumeMediaId(resumeMediaId: MutableState<String>, value: String) {
    resumeMediaId.value = value
}

/**
 * The preserved pair is written only by captureResumePosition within this file, under the guards
 * there.
 */
private fun getPreservedPositionMs(preservedPositionMs: MutableLongState): Long {
    val r_value = preservedPositionMs
    return r_value.longValue
}

private fun setPreservedPositionMs(preservedPositionMs: MutableLongState, value: Long) {
    preservedPositionMs.longValue = value
}

private fun getPreservedDurationMs(preservedDurationMs: MutableLongState): Long {
    val r_value = preservedDurationMs
    return r_value.longValue
}

private fun setPreservedDurationMs(preservedDurationMs: MutableLongState, value: Long) {
    preservedDurationMs.longValue = value
}

private fun getResumePending(resumePending: MutableState<Boolean>): Boolean {
    val r_value = resumePending
    return r_value.value
}

private fun setResumePending(resumePending: MutableState<Boolean>, value: Boolean) {
    resumePending.value = value
}

private fun getNetworkUnavailable(networkUnavailable: MutableState<Boolean>): Boolean {
    val r_value = networkUnavailable
    return r_value.value
}

private fun setNetworkUnavailable(networkUnavailable: MutableState<Boolean>, value: Boolean) {
    networkUnavailable.value = value
}

private fun getReconnectAttempt(reconnectAttempt: MutableIntState): Int {
    val r_value = reconnectAttempt
    return r_value.intValue
}

private fun setReconnectAttempt(reconnectAttempt: MutableIntState, value: Int) {
    reconnectAttempt.intValue = value
}

private fun getReconnectMessage(reconnectMessage: MutableState<String>): String {
    val r_value = reconnectMessage
    return r_value.value
}

private fun setReconnectMessage(reconnectMessage: MutableState<String>, value: String) {
    reconnectMessage.value = value
}

private fun getReconnectFailed(reconnectFailed: MutableState<Boolean>): Boolean {
    val r_value = reconnectFailed
    return r_value.value
}

private fun setReconnectFailed(reconnectFailed: MutableState<Boolean>, value: Boolean) {
    reconnectFailed.value = value
}

private fun getReconnectInFlight(reconnectInFlight: MutableState<Boolean>): Boolean {
    val r_value = reconnectInFlight
    return r_value.value
}

private fun setReconnectInFlight(reconnectInFlight: MutableState<Boolean>, value: Boolean) {
    reconnectInFlight.value = value
}

private fun getPlaybackGeneration(playbackGeneration: MutableLongState): Long {
    val r_value = playbackGeneration
    return r_value.longValue
}

private fun setPlaybackGeneration(playbackGeneration: MutableLongState, value: Long) {
    playbackGeneration.longValue = value
}

private fun getLastPersistentSaveAt(lastPersistentSaveAt: MutableLongState): Long {
    val r_value = lastPersistentSaveAt
    return r_value.longValue
}

private fun setLastPersistentSaveAt(lastPersistentSaveAt: MutableLongState, value: Long) {
    lastPersistentSaveAt.longValue = value
}

private fun getResumeAfterForeground(resumeAfterForeground: MutableState<Boolean>): Boolean {
    val r_value = resumeAfterForeground
    return r_value.value
}

private fun setResumeAfterForeground(resumeAfterForeground: MutableState<Boolean>, value: Boolean) {
    resumeAfterForeground.value = value
}

private fun getBackgroundResumePositionMs(backgroundResumePositionMs: MutableLongState): Long {
    val r_value = backgroundResumePositionMs
    return r_value.longValue
}

private fun setBackgroundResumePositionMs(backgroundResumePositionMs: MutableLongState, value: Long) {
    backgroundResumePositionMs.longValue = value
}

private fun getStoppedForBackground(stoppedForBackground: MutableState<Boolean>): Boolean {
    val r_value = stoppedForBackground
    return r_value.value
}

private fun setStoppedForBackground(stoppedForBackground: MutableState<Boolean>, value: Boolean) {
    stoppedForBackground.value = value
}

private fun getAppVisible(appVisible: MutableState<Boolean>): Boolean {
    val r_value = appVisible
    return r_value.value
}

private fun setAppVisible(appVisible: MutableState<Boolean>, value: Boolean) {
    appVisible.value = value
}

private fun getPlaybackEnded(playbackEnded: MutableState<Boolean>): Boolean {
    val r_value = playbackEnded
    return r_value.value
}

private fun setPlaybackEnded(playbackEnded: MutableState<Boolean>, value: Boolean) {
    playbackEnded.value = value
}

private fun getNextEpisodeButtonFocused(nextEpisodeButtonFocused: MutableState<Boolean>): Boolean {
    val r_value = nextEpisodeButtonFocused
    return r_value.value
}

private fun setNextEpisodeButtonFocused(nextEpisodeButtonFocused: MutableState<Boolean>, value: Boolean) {
    nextEpisodeButtonFocused.value = value
}

/**
 * Parameters typed as State have only getters, so the current item and id cannot be changed
 * through these accessors.
 */
private fun getCurrentItem(currentItem: State<MediaContent>): MediaContent {
    val r_value = currentItem
    return r_value.value
}

private fun getCurrentId(currentId: State<String>): String {
    val r_value = currentId
    return r_value.value
}

// Remembers the playback position and duration of the current non-channel item, unless a
// resume is still pending or the resume target belongs to another item.
private fun captureResumePosition(
    player: ExoPlayer,
    currentItem: State<MediaContent>,
    resumePending: MutableState<Boolean>,
    resumeMediaId: MutableState<String>,
    currentId: State<String>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState
) {
    // Channel items never get a resume point. While a resume is pending, or while the resume
    // target id differs from the current id, the preserved values are left as they are, so they
    // stay tied to the item they were taken from.
    if (getCurrentItem(currentItem).type == ContentType.CHANNEL || getResumePending(resumePending) || getResumeMediaId(resumeMediaId) != getCurrentId(currentId)) {
        return
    }

    // Only a loaded, non-idle player with a known, positive duration is read. Media3 reports an
    // unknown duration as a negative constant, which this check rejects along with zero. If any
    // check fails, the previous preserved values stay.
    if (player.mediaItemCount > 0 && player.playbackState != Player.STATE_IDLE && player.duration > 0L) {
        // A negative position is clamped, so -40 is stored as 0 while a position of 95000 is
        // stored unchanged.
        setPreservedPositionMs(preservedPositionMs, player.currentPosition.coerceAtLeast(0L))
        // Duration is always greater than zero here and comes from the same player as the position
        // written just above, so the two preserved values describe one moment of one item.
        setPreservedDurationMs(preservedDurationMs, player.duration)
    }
}

private fun getActivePlayerView(activePlayerView: MutableState<PlayerView>): PlayerView {
    val r_value = activePlayerView
    return r_value.value
}

/**
 * Swapping the held PlayerView recomposes every reader of this holder; the old view is not
 * released here.
 */
private fun setActivePlayerView(activePlayerView: MutableState<PlayerView>, view: PlayerView) {
    activePlayerView.value = view
}
