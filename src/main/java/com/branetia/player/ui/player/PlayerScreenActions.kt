/*
 * Free functions that drive a media3 ExoPlayer screen through Compose state holders owned by the
 * caller: saving progress, automatic reconnect, seeking, channel switching, moving to the next
 * episode, leaving, lifecycle and Picture-in-Picture handling, view setup and small dialogs.
 * Shared state lives in MutableState and MutableLongState objects and in single-slot Array<Job?>
 * holders, so each function reads and writes flags that the others check, such as
 * reconnectInFlight, reconnectFailed, resumePending and playbackGeneration. captureResumePosition
 * fills the preserved position before saveCurrentProgress persists it. Any switch of item bumps
 * playbackGeneration, so a retry still waiting drops itself.
 */
package com.branetia.player.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Rational
import android.util.TypedValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.SeriesNavigationStore
import com.branetia.player.ui.data.SubtitleBackground
import com.branetia.player.ui.data.SubtitleColor
import com.branetia.player.ui.data.SubtitlePreferences
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.RemoteInputBus
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.deviceIdentity
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Refreshes the preserved position through captureResumePosition, then writes the preserved
 * values, not a fresh read of the player, to PlaybackProgressStore and to the CloudResumeStore
 * queue. urgentCloud is passed through to the queue unchanged.
 */
internal fun saveCurrentProgress(
    context: Context,
    currentItem: State<MediaContent>,
    resumeMediaId: MutableState<String>,
    currentId: State<String>,
    player: ExoPlayer,
    resumePending: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    urgentCloud: Boolean = false,
) {
    // Channels have no resume position. Progress is saved only when the resume state belongs to
    // the current item.
    if (currentItem.value.type == ContentType.CHANNEL) return
    if (resumeMediaId.value != currentId.value) return
    captureResumePosition(
        player,
        currentItem,
        resumePending,
        resumeMediaId,
        currentId,
        preservedPositionMs,
        preservedDurationMs,
    )
    // Read only after the capture, so these hold whatever captureResumePosition left in the
    // holders.
    val positionMs = preservedPositionMs.longValue
    val durationMs = preservedDurationMs.longValue
    // Episodes carry their series id as a "series_parent:" category marker.
    val parentSeriesId = currentItem.value.goldCategoryIds
        .firstOrNull { it.startsWith("series_parent:") }
        ?.removePrefix("series_parent:")
        ?.takeIf { it.isNotBlank() }
    // For example, with "series_parent:s42" among the category ids, the episode is saved with
    // parent s42 and then saved a second time under s42. A marker with a blank remainder gives
    // null, so only the episode entry is written.
    PlaybackProgressStore.save(currentId.value, positionMs, durationMs, parentSeriesId)
    // The same position is also stored under the series id, so the series as a whole resumes at
    // this episode.
    parentSeriesId?.let { PlaybackProgressStore.save(it, positionMs, durationMs) }
    // The cloud queue gets exactly the same position, duration and parent id as the local store.
    CloudResumeStore.queueProgress(
        context,
        currentId.value,
        positionMs,
        durationMs,
        parentSeriesId,
        urgentCloud,
    )
}

/**
 * Ends recovery for this item. It saves progress, sets reconnectFailed so that
 * startAutomaticReconnect returns at its first guard, and empties the player. The flag stays set
 * until the STATE_READY listener, switchChannel or playNextEpisode clears it.
 */
private fun finishReconnectFailure(
    reconnectJob: Array<Job?>,
    networkHandoffJob: Array<Job?>,
    player: ExoPlayer,
    currentItem: State<MediaContent>,
    resumePending: MutableState<Boolean>,
    resumeMediaId: MutableState<String>,
    currentId: State<String>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    context: Context,
    reconnectFailed: MutableState<Boolean>,
    reconnectMessage: MutableState<String?>,
    reconnectInFlight: MutableState<Boolean>,
) {
    // This direct capture also runs for channels and for items whose resume id doesn't match,
    // which are the cases where saveCurrentProgress returns before its own capture.
    captureResumePosition(
        player,
        currentItem,
        resumePending,
        resumeMediaId,
        currentId,
        preservedPositionMs,
        preservedDurationMs,
    )
    // No urgentCloud argument is given, so the cloud queue receives the default false.
    saveCurrentProgress(
        context = context,
        currentItem = currentItem,
        resumeMediaId = resumeMediaId,
        currentId = currentId,
        player = player,
        resumePending = resumePending,
        preservedPositionMs = preservedPositionMs,
        preservedDurationMs = preservedDurationMs,
    )
    // Non-channel items stay resumePending, which also makes seekToReadyPosition ignore seeks.
    resumePending.value = currentItem.value.type != ContentType.CHANNEL
    // Clearing the message and the in-flight flag leaves the failed state as the only recovery
    // state that is set.
    reconnectFailed.value = true
    reconnectMessage.value = null
    reconnectInFlight.value = false
    // Progress is captured and saved before stopping, because stop and clear would lose the
    // player's position.
    reconnectJob[0]?.cancel()
    // The handoff job is cancelled as well, so no handoff work from this session keeps running
    // after the failure.
    networkHandoffJob[0]?.cancel()
    player.stop()
    player.clearMediaItems()
}

/**
 * Takes one recovery step per call. It fails when there is nothing to play, plays a downloaded
 * copy at once, fails once the attempt limit is reached, or schedules a delayed retry on the next
 * stream URL. Each scheduled retry raises reconnectAttempt. Only the offline branch, the
 * STATE_READY listener, switchChannel and playNextEpisode set the count back to 0.
 */
internal fun startAutomaticReconnect(
    context: Context,
    reconnectJob: Array<Job?>,
    player: ExoPlayer,
    retryScope: CoroutineScope,
    reconnectInFlight: MutableState<Boolean>,
    reconnectFailed: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
    currentItem: State<MediaContent>,
    currentId: State<String>,
    networkHandoffJob: Array<Job?>,
    resumePending: MutableState<Boolean>,
    resumeMediaId: MutableState<String>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    reconnectMessage: MutableState<String?>,
    reconnectAttempt: MutableIntState,
    sourceIndex: MutableIntState,
    playbackGeneration: MutableLongState,
) {
    // A reconnect already in flight or a failed one blocks new attempts, so repeated errors can't
    // stack retries. Only resetting these flags allows another automatic reconnect.
    if (reconnectInFlight.value || reconnectFailed.value) return
    // While the network is marked unavailable the call returns without touching the attempt count,
    // so no attempts are used up while offline.
    if (networkUnavailable.value) return
    val current = currentItem.value
    // Channels never use a downloaded copy; localFile is only asked for other content types.
    val offlineFile = if (current.type != ContentType.CHANNEL) {
        OfflineDownloadManager.localFile(context, currentId.value)
    } else {
        null
    }
    val urls = current.streamUrls
    // With no download and no URLs there is nothing to retry, so the failure path runs at once,
    // however many attempts are left.
    if (offlineFile == null && urls.isEmpty()) {
        finishReconnectFailure(
            reconnectJob = reconnectJob,
            networkHandoffJob = networkHandoffJob,
            player = player,
            currentItem = currentItem,
            resumePending = resumePending,
            resumeMediaId = resumeMediaId,
            currentId = currentId,
            preservedPositionMs = preservedPositionMs,
            preservedDurationMs = preservedDurationMs,
            context = context,
            reconnectFailed = reconnectFailed,
            reconnectMessage = reconnectMessage,
            reconnectInFlight = reconnectInFlight,
        )
        return
    }
    // A downloaded copy takes priority over streams and plays at once, with no delay and no
    // attempt count.
    if (offlineFile != null) {
        // Any pending network retry is cancelled so that it can't replace the local item after the
        // local item has started.
        reconnectJob[0]?.cancel()
        reconnectAttempt.intValue = 0
        reconnectMessage.value = null
        reconnectFailed.value = false
        reconnectInFlight.value = false
        // Uri.fromFile gives a file: URI that ExoPlayer reads straight from local storage.
        val localItem = MediaItem.fromUri(Uri.fromFile(offlineFile))
        val resume = preservedPositionMs.longValue
        // A position of 0 or less starts the local file from the beginning.
        if (resume > 0L) player.setMediaItem(localItem, resume) else player.setMediaItem(localItem)
        player.prepare()
        player.playWhenReady = true
        return
    }
    // At most 4 network attempts are made. The call after attempt 4 gives up.
    if (reconnectAttempt.intValue >= PlaybackRecoveryPolicy.MAX_ATTEMPTS) {
        finishReconnectFailure(
            reconnectJob = reconnectJob,
            networkHandoffJob = networkHandoffJob,
            player = player,
            currentItem = currentItem,
            resumePending = resumePending,
            resumeMediaId = resumeMediaId,
            currentId = currentId,
            preservedPositionMs = preservedPositionMs,
            preservedDurationMs = preservedDurationMs,
            context = context,
            reconnectFailed = reconnectFailed,
            reconnectMessage = reconnectMessage,
            reconnectInFlight = reconnectInFlight,
        )
        return
    }
    // The count and the in-flight flag are set before the job launches. A second call during the
    // delay therefore returns at the first guard and doesn't count twice. The first scheduled
    // retry shows "1/4".
    val nextAttempt = reconnectAttempt.intValue + 1
    reconnectAttempt.intValue = nextAttempt
    reconnectInFlight.value = true
    reconnectMessage.value = "Reconnecting… $nextAttempt/4"
    // The position is captured before the media item is replaced, so the retry resumes from where
    // playback stopped.
    captureResumePosition(
        player,
        currentItem,
        resumePending,
        resumeMediaId,
        currentId,
        preservedPositionMs,
        preservedDurationMs,
    )
    // A channel retry always starts live, with no resume position.
    resumePending.value = current.type != ContentType.CHANNEL
    // Copied into a local, so the job uses the position from scheduling time even if the holder
    // changes during the delay.
    val resumeMs = preservedPositionMs.longValue
    // Each retry moves to the next source and wraps around. For example, with 3 URLs and
    // sourceIndex 2, the retry uses index 0. A single URL is always retried at index 0. urls is
    // non-empty here because the empty case returned above.
    val retryIndex = if (urls.size > 1) {
        (sourceIndex.intValue + 1) % urls.size
    } else {
        // coerceIn keeps a stale index in range. For example, a stored sourceIndex of 3 with a
        // single URL becomes 0.
        sourceIndex.intValue.coerceIn(0, urls.lastIndex)
    }
    // The id and generation are snapshotted here so the job can detect a switch that happens
    // during its delay.
    val retryMediaId = currentId.value
    val generation = playbackGeneration.longValue
    // Cancelling the old job before storing the new one keeps at most one retry pending in the
    // slot.
    reconnectJob[0]?.cancel()
    reconnectJob[0] = retryScope.launch {
        // The first attempt waits 800 ms and later attempts wait 1600 ms.
        delay(if (nextAttempt == 1) 800L else 1_600L)
        // Drop the retry if another item or playback session started during the delay.
        if (currentId.value != retryMediaId || playbackGeneration.longValue != generation) {
            // Clearing the flag on a dropped retry keeps the guard at the top from blocking later
            // reconnects.
            reconnectInFlight.value = false
            return@launch
        }
        // sourceIndex changes only when a retry actually runs, so a dropped retry leaves the
        // previous source selected.
        sourceIndex.intValue = retryIndex
        val retryItem = MediaItem.fromUri(urls[retryIndex])
        // Channels always use the default start position, and a non-channel item with a saved
        // position of 0 does too.
        if (resumeMs > 0L && current.type != ContentType.CHANNEL) {
            player.setMediaItem(retryItem, resumeMs)
        } else {
            player.setMediaItem(retryItem)
        }
        player.prepare()
        player.playWhenReady = true
        // The flag is cleared once prepare has been requested, not once the stream is playing;
        // readiness arrives later through STATE_READY in the listener.
        reconnectInFlight.value = false
    }
}

/**
 * Seeks only when nothing else is repositioning the player: the item is not a channel, no resume
 * is pending, no reconnect is in flight and the network is available. On success the clamped
 * target is written into the preserved and displayed position holders right away, so saves and the
 * UI match the seek before the player reports a new position.
 */
internal fun seekToReadyPosition(
    player: ExoPlayer,
    currentItem: State<MediaContent>,
    resumePending: MutableState<Boolean>,
    reconnectInFlight: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    currentPositionMs: MutableLongState,
    targetMs: Long,
) {
    if (currentItem.value.type == ContentType.CHANNEL || resumePending.value || reconnectInFlight.value || networkUnavailable.value) return
    // Seeks apply only to a ready, seekable item with a known positive duration.
    if (player.playbackState != Player.STATE_READY || !player.isCurrentMediaItemSeekable || player.duration <= 0L) return
    // The target is clamped to the range from 0 to duration - 1. For a 60000 ms item, 75000
    // becomes 59999 and -5000 becomes 0.
    val target = targetMs.coerceIn(0L, max(0L, player.duration - 1L))
    player.seekTo(target)
    preservedPositionMs.longValue = target
    // The stored duration is known to be positive because of the readiness check above.
    preservedDurationMs.longValue = player.duration
    currentPositionMs.longValue = target
}

/**
 * Relative seek from the current position clamped to 0 or more. For example, a position of 10000
 * with a delta of -15000 gives -5000, which seekToReadyPosition clamps to 0.
 */
internal fun seekBy(
    player: ExoPlayer,
    currentItem: State<MediaContent>,
    resumePending: MutableState<Boolean>,
    reconnectInFlight: MutableState<Boolean>,
    networkUnavailable: MutableState<Boolean>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    currentPositionMs: MutableLongState,
    deltaMs: Long,
) {
    seekToReadyPosition(
        player,
        currentItem,
        resumePending,
        reconnectInFlight,
        networkUnavailable,
        preservedPositionMs,
        preservedDurationMs,
        currentPositionMs,
        player.currentPosition.coerceAtLeast(0L) + deltaMs,
    )
}

/**
 * Moves delta steps through the channel queue and wraps at both ends. It makes no player calls
 * itself: it resets the reconnect state, bumps the generation, writes activeMediaId and updates
 * the stored channel navigation snapshot.
 */
internal fun switchChannel(
    channelQueueIds: List<String>,
    reconnectJob: Array<Job?>,
    currentItem: State<MediaContent>,
    currentId: State<String>,
    reconnectInFlight: MutableState<Boolean>,
    reconnectAttempt: MutableIntState,
    reconnectMessage: MutableState<String?>,
    reconnectFailed: MutableState<Boolean>,
    sourceIndex: MutableIntState,
    lastPersistentSaveAt: MutableLongState,
    playbackGeneration: MutableLongState,
    activeMediaId: MutableState<String>,
    delta: Int,
) {
    // Outside channel playback, or with an empty queue, the call does nothing.
    if (currentItem.value.type != ContentType.CHANNEL || channelQueueIds.isEmpty()) return
    // An id that isn't in the queue is treated as position 0.
    val currentPosition = channelQueueIds.indexOf(currentId.value).let { if (it >= 0) it else 0 }
    // Adding the size keeps the sum non-negative for a negative delta. For example, with 5
    // channels, position 0 and delta -1, (0 - 1 + 5) % 5 = 4.
    val nextPosition = (currentPosition + delta + channelQueueIds.size) % channelQueueIds.size
    val nextId = channelQueueIds[nextPosition]
    // With a single-channel queue the move lands on the same id, and nothing changes.
    if (nextId == currentId.value) return
    reconnectJob[0]?.cancel()
    reconnectInFlight.value = false
    reconnectAttempt.intValue = 0
    reconnectMessage.value = null
    reconnectFailed.value = false
    // The new channel starts from its first stream URL.
    sourceIndex.intValue = 0
    // Zeroed for the new item, as playNextEpisode also does.
    lastPersistentSaveAt.longValue = 0L
    // Bumping the generation makes any retry still waiting in its delay drop itself.
    playbackGeneration.longValue = playbackGeneration.longValue + 1L
    activeMediaId.value = nextId
    // The stored category and category scroll index are kept. nextPosition goes into the slot that
    // leavePlayer fills from itemFirstVisibleIndex.
    val nav = CatalogNavigationStore.get(ContentType.CHANNEL)
    CatalogNavigationStore.save(
        ContentType.CHANNEL,
        nav.categoryId,
        nextId,
        nav.categoryFirstVisibleIndex,
        nextPosition,
    )
}

/**
 * Switches to the next episode in place. It saves the current episode's progress with urgent cloud
 * sync, records the series position, resets the reconnect and display state, and then publishes
 * the new id. A null nextEpisode makes it a no-op.
 */
internal fun playNextEpisode(
    nextEpisode: MediaContent?,
    seriesParentId: String?,
    reconnectJob: Array<Job?>,
    context: Context,
    currentItem: State<MediaContent>,
    resumeMediaId: MutableState<String>,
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
    activeMediaId: MutableState<String>,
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
    // Same generation bump as switchChannel, so a retry left over from the old episode drops
    // itself after its delay.
    playbackGeneration.longValue++
    playbackEnded.value = false
    // The shown position and duration read 0 until the new item reports its own values.
    currentPositionMs.longValue = 0L
    durationMs.longValue = 0L
    controlsVisible.value = true
    // nanoTime gives a new value on each call, so writing it always changes the pulse.
    controlPulse.longValue = System.nanoTime()
    // Set last, so the new id is published only after every reset above has been applied.
    activeMediaId.value = next.id
}

/**
 * Saves the state for the item's type and then calls onBack: a catalog snapshot for channels, or
 * an urgent progress save for everything else.
 */
internal fun leavePlayer(
    onBack: () -> Unit,
    currentItem: State<MediaContent>,
    activeMediaId: MutableState<String>,
    context: Context,
    resumeMediaId: MutableState<String>,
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
        // activeMediaId, not currentId, is stored as the selected channel.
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

/**
 * Back follows a fixed order: leave at once after a failure; otherwise close the screen size,
 * tracks or report overlay; on TV hide visible controls; and only then leave. For example, on TV
 * with Tracks open and controls shown, three presses close Tracks, hide the controls and then
 * leave.
 */
internal fun handlePlayerBack(
    formFactor: FormFactor,
    reconnectFailed: MutableState<Boolean>,
    onBack: () -> Unit,
    currentItem: State<MediaContent>,
    activeMediaId: MutableState<String>,
    context: Context,
    resumeMediaId: MutableState<String>,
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
        // The focus flags are cleared with the controls, so no hidden control stays marked as
        // focused.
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

/**
 * Registers one Player.Listener for the life of a DisposableEffect. On READY it clears the
 * reconnect state; on ENDED it restarts a channel, or saves progress and shows the ended state for
 * other items. It rebuilds the language lists on track changes, and on an error it keeps the
 * position and marks a failure. The returned onDispose cancels the jobs, removes the listener and
 * makes a final save.
 */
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
    resumeMediaId: MutableState<String>,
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
                // The reset runs as a job in retryScope, and a later READY event cancels a reset
                // that hasn't run yet.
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
                    // Saved with urgent cloud sync, so the position near the end is recorded
                    // before the ended state is shown.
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

        // The error handler records state only. With reconnectFailed set, startAutomaticReconnect
        // returns at its first guard until one of the resets clears the flag.
        override fun onPlayerError(error: PlaybackException) {
            // Keep the position so a later retry can resume from it.
            preservedPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            // Duration is C.TIME_UNSET, a negative value, while unknown; clamping stores 0
            // instead.
            preservedDurationMs.longValue = player.duration.coerceAtLeast(0L)
            // Pointing resumeMediaId at the current id lets saveCurrentProgress accept later saves
            // for this item.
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
            // The final save runs after the listener is removed, using the preserved values as
            // refreshed by the capture inside saveCurrentProgress.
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

/**
 * Pairs ON_STOP with ON_START through stoppedForBackground. A stop outside Picture-in-Picture
 * records the play intent and position, saves progress and stops the player, and the next start
 * restores them. For example, a stop at 125000 ms while playing leads on start to a seek to
 * 125000, prepare, and playWhenReady true. Other events are ignored.
 */
internal fun onPlayerLifecycleEvent(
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
    resumeMediaId: MutableState<String>,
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
                    // The position recorded at ON_STOP is used, because stop() has already moved
                    // the player to STATE_IDLE.
                    player.seekTo(backgroundResumePositionMs.longValue)
                }
                player.prepare()
            }
            // Restores the play or pause choice held before going to the background, then clears
            // it for the next stop.
            player.playWhenReady = resumeAfterForeground.value
            // Reset to false, so a later start without a stop doesn't reapply an old choice.
            resumeAfterForeground.value = false
            stoppedForBackground.value = false
        }
        // A missing activity counts as not in PiP; below API 26 the PiP flag is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPipMode.value = activity?.isInPictureInPictureMode == true
        }
    }

    // In Picture-in-Picture the activity is stopped but still visible, so playback continues and
    // only the controls are hidden.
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
            // A negative position is clamped to 0, which ON_START treats as no seek.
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
            // The retry is cancelled so it can't reload media while the app is in the background.
            // Clearing the in-flight flag keeps the reconnect guard from blocking once the app
            // returns.
            reconnectJob[0]?.cancel()
            reconnectInFlight.value = false
        }
    }

    else -> Unit
}}

internal fun configurePlayerView(
    player: ExoPlayer,
    subtitlePrefs: SubtitlePreferences,
    activePlayerView: MutableState<PlayerView?>,
    screenSizeMode: MutableIntState,
    view: PlayerView,
) {
    // Written on every call, so the holder always points at the most recent view instance.
    activePlayerView.value = view
    // Assigns only when a different player instance is given, so re-entry with the same player
    // leaves the existing binding untouched.
    if (view.player !== player) {
        view.player = player
    }
    view.keepScreenOn = true
    view.useController = false
    // Keeps the last frame visible across a player reset, and the transparent shutter avoids a
    // black flash over it.
    view.setKeepContentOnPlayerReset(true)
    view.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
    // The mode numbers match the ScreenSizeOptions list: 0 is Fit, 1 is Fill, 2 is Zoom. Any other
    // value falls back to Fit.
    view.resizeMode =
        when (screenSizeMode.intValue) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    // Force a fresh draw pass when the view is (re-)attached to the window.
    view.requestLayout()
    // invalidate is paired with requestLayout, so the view is both measured again and redrawn.
    view.invalidate()
    // Apply subtitle preferences on every (re-)entry.
    view.applySubtitlePreferences(subtitlePrefs)
}

/**
 * NewApi is suppressed because the PiP calls run only inside the API 26 check below.
 */
@Suppress("NewApi")
internal fun enterPictureInPicture(
    activity: Activity?,
    isInPipMode: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
    // This is false below API 26, when the activity is null, or when entering throws, since
    // runCatching maps the exception to false.
    val entered =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                // The aspect ratio is always 16:9, whatever the video's own shape. Comparing with
                // == true turns a null activity into false.
                activity?.enterPictureInPictureMode(
                    PictureInPictureParams
                        .Builder()
                        .setAspectRatio(Rational(16, 9))
                        .build(),
                ) == true
            }.getOrDefault(false)
        } else {
            false
        }

    // PiP state is only changed when the system actually entered PiP, so a refused request leaves
    // the controls as they were.
    if (entered) {
        isInPipMode.value = true
        controlsVisible.value = false
    }
}

/**
 * requestFocus throws if the requester is not attached to a composable yet, so this returns false
 * instead of crashing.
 */
internal fun requestNextEpisodeFocus(nextEpisodeFocus: FocusRequester): Boolean =
    runCatching {
        nextEpisodeFocus.requestFocus()
        true
    }.getOrDefault(false)

/**
 * Same guard as requestNextEpisodeFocus: it returns true only when the focus request didn't throw.
 */
internal fun requestSeekFocus(seekFocus: FocusRequester): Boolean =
    runCatching {
        seekFocus.requestFocus()
        true
    }.getOrDefault(false)

/**
 * Builds a one-line details string, closes the report dialog and sends the report in retryScope.
 * For example, a movie titled "Example" with issue "No audio" gives "Movie: Example | Issue: No
 * audio". An episode adds the series title and episode label in front of its own title.
 */
internal fun submitReport(
    context: Context,
    isSeriesEpisode: Boolean,
    parentSeriesTitle: String,
    episodeLabel: String,
    item: MediaContent,
    retryScope: CoroutineScope,
    showReport: MutableState<Boolean>,
    controlPulse: MutableLongState,
    reportContentTitle: String,
    currentId: State<String>,
    reportSavedLocally: MutableState<Boolean>,
    issue: String,
) {
    // The identity and details are built on the calling thread, before the launch, so the job uses
    // values from the moment of submission.
    val identity = deviceIdentity(context)
    val details =
        if (isSeriesEpisode) {
            "Series: $parentSeriesTitle | $episodeLabel | Episode: ${item.title} | Issue: $issue"
        } else {
            "Movie: ${item.title} | Issue: $issue"
        }
    // Closes the dialog and bumps the pulse before launching, so the UI never waits on the network
    // call.
    showReport.value = false
    // nanoTime gives a new value on each call, so observers of the pulse always see a change.
    controlPulse.longValue = System.nanoTime()
    // Send the report in the background.
    retryScope.launch {
        // The outcome is reported only through the callee, which is also passed
        // reportSavedLocally; submitReport itself doesn't wait for it.
        submitPlayerIssueReport(
            identity = identity,
            issue = issue,
            reportDetails = details,
            isSeriesEpisode = isSeriesEpisode,
            reportContentTitle = reportContentTitle,
            parentSeriesTitle = parentSeriesTitle,
            item = item,
            context = context,
            currentId = currentId,
            reportSavedLocally = reportSavedLocally,
        )
    }
}

/**
 * Lists the three resize modes. A click stores the mode, closes the overlay and refreshes
 * controlPulse. The selected mode gets a light gold fill and the others a light grey one.
 */
@Composable
internal fun ScreenSizeOptions(formFactor: FormFactor, screenSizeFirstFocus: FocusRequester, screenSizeMode: MutableIntState, showScreenSize: MutableState<Boolean>, controlPulse: MutableLongState,) {
    // The column is wider on TV, and the rows below are taller there as well.
    Column(
        modifier = Modifier.width(if (formFactor == FormFactor.TV) 360.dp else 300.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // These mode numbers are the values that configurePlayerView maps to
        // AspectRatioFrameLayout resize modes.
        listOf(
            0 to "Fit",
            1 to "Fill",
            2 to "Zoom",
        ).forEach { (mode, label) ->
            FocusSurface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(if (formFactor == FormFactor.TV) 52.dp else 48.dp)
                        .then(
                            if (mode == 0) {
                                // Only the Fit option carries the requester, so initial focus
                                // lands on the first entry.
                                Modifier.focusRequester(screenSizeFirstFocus)
                            } else {
                                Modifier
                            },
                        ),
                formFactor = formFactor,
                onClick = {
                    screenSizeMode.intValue = mode
                    showScreenSize.value = false
                    controlPulse.longValue = System.nanoTime()
                },
                if (screenSizeMode.intValue == mode) GoldYellow.copy(alpha = 0.18f) else Color(0xFFF2F2F2),
                GoldYellow,
                Color.Black,
                Color.Black,
                10,
                1.0f,
            ) { color -> PlayerScreenSizeRow(label, mode, screenSizeMode, color) }
        }
    }
}

/**
 * Closes the overlay without changing the mode and refreshes the pulse, as an option click does.
 */
@Composable
internal fun ScreenSizeDismissButton(showScreenSize: MutableState<Boolean>, controlPulse: MutableLongState,) {
    TextButton(
        onClick = {
            showScreenSize.value = false
            controlPulse.longValue = System.nanoTime()
        },
    ) { Text("Close") }
}

/**
 * Turns SubtitlePreferences into a fixed text size and a CaptionStyleCompat on the view's subtitle
 * view. It is reapplied on each configurePlayerView call.
 */
internal fun PlayerView.applySubtitlePreferences(prefs: SubtitlePreferences) {
    // If the view has no subtitle view, nothing is styled.
    val view = subtitleView ?: return
    // Embedded sizes are turned off so the fixed size below always wins over sizes carried in the
    // subtitle track.
    view.setApplyEmbeddedFontSizes(false)
    // COMPLEX_UNIT_SP scales with the system font-scale setting. For example, sizeSp 20 renders
    // larger when the user's font scale is above 1.
    view.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.sizeSp.toFloat())
    // The when covers every SubtitleColor with no else branch, so a new colour won't compile until
    // it gets a case here.
    val foreground =
        when (prefs.color) {
            SubtitleColor.WHITE -> android.graphics.Color.WHITE
            SubtitleColor.YELLOW -> android.graphics.Color.YELLOW
            SubtitleColor.CYAN -> android.graphics.Color.CYAN
        }
    val background =
        when (prefs.background) {
            SubtitleBackground.NONE -> android.graphics.Color.TRANSPARENT
            // Alpha 0xCC is 204/255, about 80% opaque black. toInt is needed because the literal
            // is above Int.MAX_VALUE and so is typed as a Long.
            SubtitleBackground.BLACK -> 0xCC000000.toInt()
            // SHADOW keeps a clear background, and the edge type below draws the shadow instead.
            SubtitleBackground.SHADOW -> android.graphics.Color.TRANSPARENT
        }
    // Every background other than SHADOW, including NONE and BLACK, gets a black outline around
    // the glyphs.
    val edgeType =
        when (prefs.background) {
            SubtitleBackground.SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            else -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        }
    // The window colour is transparent and the typeface is null, so only the text background and
    // the black edge frame the text.
    view.setStyle(
        CaptionStyleCompat(
            foreground,
            background,
            android.graphics.Color.TRANSPARENT,
            edgeType,
            android.graphics.Color.BLACK,
            null,
        ),
    )
}

/**
 * Picking a track never closes the dialog here; only Close or a dismiss request calls onDismiss.
 * onAudio and onSubtitle only ever get a non-null name from the lists.
 */
@Composable
internal fun TrackDialog(
    audioLanguages: List<String>,
    subtitleLanguages: List<String>,
    onAudio: (String?) -> Unit,
    onSubtitle: (String?) -> Unit,
    onSubtitleOff: () -> Unit,
    onDismiss: () -> Unit
) {
    // The body is capped at 460 dp and scrolls, so long track lists stay inside the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Tracks") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("AUDIO", color = GoldYellow)
                // With no audio languages there is no button, so onAudio is never called.
                if (audioLanguages.isEmpty()) Text("Source default")
                // Languages are listed as given, so a language repeated in the list shows up as
                // two identical buttons.
                audioLanguages.forEach { language ->
                    TextButton(onClick = { onAudio(language) }) { Text(language) }
                }
                Spacer(Modifier.height(8.dp))
                Text("SUBTITLES", color = GoldYellow)
                // Off is always shown, even with no subtitle tracks listed.
                TextButton(onClick = onSubtitleOff) { Text("Off") }
                if (subtitleLanguages.isEmpty()) Text("No subtitle tracks detected")
                subtitleLanguages.forEach { language ->
                    TextButton(onClick = { onSubtitle(language) }) { Text(language) }
                }
            }
        }
    )
}
