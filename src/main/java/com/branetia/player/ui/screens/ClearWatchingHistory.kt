/*
 * Clears stored playback progress for each given content id, handling series by wiping progress
 * for all their known episodes and their navigation position, then empties the shared selection
 * list.
 */
package com.branetia.player.ui.screens

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.SeriesNavigationStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearWatchingHistory(ids: List<String>, selected: SnapshotStateList<String>, context: Context) {
    ids.forEach { id ->
        val item = ContentRepository.find(id)
        // An id the repository cannot find gives null here and is cleared as a plain item.
        if (item?.type == ContentType.SERIES) {
            // Gathers episode ids from the repository list, the cache read on the IO dispatcher
            // and the last-watched record; the set drops duplicates.
            val wanted = LinkedHashSet<String>()
            ContentRepository.episodesForSeries(id).forEach { wanted += it.id }
            val lastEpisode = SeriesNavigationStore.get(id).episodeId.takeIf { it.isNotBlank() }
            val cached = withContext(Dispatchers.IO) { ContentRepository.readEpisodeIdsCache(context, id) }
            wanted += cached
            if (lastEpisode != null) wanted += lastEpisode
            PlaybackProgressStore.clearSeries(id, wanted)
            SeriesNavigationStore.clear(id)
        } else {
            PlaybackProgressStore.clear(id)
        }
    }
    selected.clear()
}
