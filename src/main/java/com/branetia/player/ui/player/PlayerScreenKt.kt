package com.branetia.player.ui.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.data.PlaybackProgressStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

private fun saveCurrentProgress(
    context: Context,
    currentItem: State<MediaContent>,
    resumeMediaId: MutableState<String?>,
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
    val positionMs = preservedPositionMs.longValue
    val durationMs = preservedDurationMs.longValue
    // Episodes carry their series id as a "series_parent:" category marker.
    val parentSeriesId = currentItem.value.goldCategoryIds
        .firstOrNull { it.startsWith("series_parent:") }
        ?.removePrefix("series_parent:")
        ?.takeIf { it.isNotBlank() }
    PlaybackProgressStore.save(currentId.value, positionMs, durationMs, parentSeriesId)
    // The same position is also stored under the series id, so the series as a whole resumes at
    // this episode.
    parentSeriesId?.let { PlaybackProgressStore.save(it, positionMs, durationMs) }
    CloudResumeStore.queueProgress(
        context,
        currentId.value,
        positionMs,
        durationMs,
        parentSeriesId,
        urgentCloud,
    )
}

private fun finishReconnectFailure(
    reconnectJob: Array<Job?>,
    networkHandoffJob: Array<Job?>,
    player: ExoPlayer,
    currentItem: State<MediaContent>,
    resumePending: MutableState<Boolean>,
    resumeMediaId: MutableState<String?>,
    currentId: State<String>,
    preservedPositionMs: MutableLongState,
    preservedDurationMs: MutableLongState,
    context: Context,
    reconnectFailed: MutableState<Boolean>,
    reconnectMessage: MutableState<String?>,
    reconnectInFlight: MutableState<Boolean>,
) {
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
    reconnectFailed.value = true
    reconnectMessage.value = null
    reconnectInFlight.value = false
    // Progress is captured and saved before stopping, because stop and clear would lose the
    // player's position.
    reconnectJob[0]?.cancel()
    networkHandoffJob[0]?.cancel()
    player.stop()
    player.clearMediaItems()
}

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
    resumeMediaId: MutableState<String?>,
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
    if (networkUnavailable.value) return
    val current = currentItem.value
    val offlineFile = if (current.type != ContentType.CHANNEL) {
        OfflineDownloadManager.localFile(context, currentId.value)
    } else {
        null
    }
    val urls = current.streamUrls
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
        reconnectJob[0]?.cancel()
        reconnectAttempt.intValue = 0
        reconnectMessage.value = null
        reconnectFailed.value = false
        reconnectInFlight.value = false
        val localItem = MediaItem.fromUri(Uri.fromFile(offlineFile))
        val resume = preservedPositionMs.longValue
        // A position of 0 or less starts the local file from the beginning.
        if (resume > 0L) player.setMediaItem(localItem, resume) else player.setMediaItem(localItem)
        player.prepare()
        player.playWhenReady = true
        return
    }
    // At most 4 network attempts are made. The call after attempt 4 gives up.
    if (reconnectAttempt.intValue >= 4) {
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
    val nextAttempt = reconnectAttempt.intValue + 1
    reconnectAttempt.intValue = nextAttempt
    reconnectInFlight.value = true
    reconnectMessage.value = "Reconnecting… $nextAttempt/4"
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
    val resumeMs = preservedPositionMs.longValue
    // Each retry moves to the next source and wraps around. For example, with 3 URLs and
    // sourceIndex 2, the retry uses index 0. A single URL is always retried at index 0. urls is
    // non-empty here because the empty case returned above.
    val retryIndex = if (urls.size > 1) {
        (sourceIndex.intValue + 1) % urls.size
    } else {
        sourceIndex.intValue.coerceIn(0, urls.lastIndex)
    }
    val retryMediaId = currentId.value
    val generation = playbackGeneration.longValue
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
        sourceIndex.intValue = retryIndex
        val retryItem = MediaItem.fromUri(urls[retryIndex])
        if (resumeMs > 0L && current.type != ContentType.CHANNEL) {
            player.setMediaItem(retryItem, resumeMs)
        } else {
            player.setMediaItem(retryItem)
        }
        player.prepare()
        player.playWhenReady = true
        reconnectInFlight.value = false
    }
}

private fun seekToReadyPosition(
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
    preservedDurationMs.longValue = player.duration
    currentPositionMs.longValue = target
}

private fun seekBy(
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

private fun switchChannel(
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
    sourceIndex.intValue = 0
    lastPersistentSaveAt.longValue = 0L
    // Bumping the generation makes any retry still waiting in its delay drop itself.
    playbackGeneration.longValue = playbackGeneration.longValue + 1L
    activeMediaId.value = nextId
    val nav = CatalogNavigationStore.get(ContentType.CHANNEL)
    CatalogNavigationStore.save(
        ContentType.CHANNEL,
        nav.categoryId,
        nextId,
        nav.categoryFirstVisibleIndex,
        nextPosition,
    )
}
