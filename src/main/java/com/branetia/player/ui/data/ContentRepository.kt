package com.branetia.player.ui.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object ContentRepository {

    private const val CACHE_VERSION = 2
    /**
     * 43,200,000 ms is 12 hours. The stale limit of 604,800,000 ms is 7 days.
     */
    private const val EPISODE_FRESH_MS = 43_200_000L
    private const val EPISODE_STALE_MAX_MS = 604_800_000L
    private const val MAX_EPISODE_SERIES_IN_MEMORY = 12
    private const val STREAM_CHUNK_SIZE = 256

    private var snapshot by mutableStateOf(Snapshot(emptyList(), emptyList(), 0L))

    private var typeIndex: Map<ContentType, List<MediaContent>> = emptyMap()

    private var categoryIndex: Map<Pair<ContentType, String>, List<MediaContent>> = emptyMap()

    private var idIndex: Map<String, MediaContent> = emptyMap()

    private var recentAll: List<MediaContent> = emptyList()
    private var recentByType: Map<ContentType, List<MediaContent>> = emptyMap()

    private var topByType: Map<ContentType, List<MediaContent>> = emptyMap()

    @Volatile
    private var searchIndex: Map<String, String> = emptyMap()

    @Volatile
    private var searchIndexRevision = -1

    private val searchIndexLock = Any()

    private var continueCacheRepoRevision = -1
    private var continueCachePlaybackRevision = -1
    private var continueCacheHiddenRevision = -1
    private var continueCache: List<MediaContent> = emptyList()

    private val storageMutex = Mutex()

    private val episodeItems = ConcurrentHashMap<String, MediaContent>()

    // Episode ids per series, kept in access order so the eldest series is evicted first.
    private val episodeSeriesIds = LinkedHashMap<String, Set<String>>()

    var revision: Int by mutableIntStateOf(0)
        private set

    private var remoteAnnouncements by mutableStateOf(emptyList<Announcement>())

    private var remoteMatches by mutableStateOf(emptyList<MatchItem>())

    val content: List<MediaContent> get() = snapshot.content

    val announcements: List<Announcement>
        get() = remoteAnnouncements

    val matches: List<MatchItem>
        get() = remoteMatches

    /**
     * Falls back to the demo sports when no match has a non-blank sport.
     */
    val sports: List<String>
        get() = remoteMatches.map { it.sport }
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty { DemoRepository.sports }

    fun setRemoteHomeContent(
        announcements: List<Announcement>? = null,
        matches: List<MatchItem>? = null,
    ) {
        // A null argument leaves that list as it is. An empty list clears it.
        announcements?.let { remoteAnnouncements = it }
        matches?.let { remoteMatches = it }
    }

    fun hasRealContent(): Boolean = snapshot.content.isNotEmpty()

    fun lastSyncedAtMs(): Long = snapshot.syncedAtMs

    @Suppress("unused")
    suspend fun replaceAsync(
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long = System.currentTimeMillis(),
    ) {
        // Prepare catalog indexes off the main thread, then publish them on the main thread.
        val prepared = withContext(Dispatchers.Default) { prepareIndexes(content) }
        withContext(Dispatchers.Main.immediate) {
            snapshot = Snapshot(categories, content, syncedAtMs)
            applyIndexes(prepared)
            // Bumped only after the indexes are applied, so observers of revision see matching
            // indexes.
            revision++
            CloudResumeStore.onCatalogPublished()
        }
    }

    suspend fun replaceAsyncGuarded(
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long = System.currentTimeMillis(),
        isStillCurrent: () -> Boolean,
    ): Boolean {
        // Prepare catalog indexes off the main thread, then swap state only if the caller
        // still considers this refresh current.
        val prepared = withContext(Dispatchers.Default) { prepareIndexes(content) }
        return withContext(Dispatchers.Main.immediate) {
            // Checked on the main thread right before the swap, so a refresh that became stale
            // during index prep is dropped without bumping revision.
            if (!isStillCurrent()) return@withContext false
            snapshot = Snapshot(categories, content, syncedAtMs)
            applyIndexes(prepared)
            revision++
            CloudResumeStore.onCatalogPublished()
            true
        }
    }

    fun replace(
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long = System.currentTimeMillis(),
    ) {
        snapshot = Snapshot(categories, content, syncedAtMs)
        applyIndexes(prepareIndexes(content))
        revision++
        CloudResumeStore.onCatalogPublished()
    }

    @Synchronized
    fun addEpisodes(items: List<MediaContent>) {
        if (items.isEmpty()) return
        // The series id comes from the first item with a "series_parent:" tag, e.g.
        // "series_parent:abc" gives "abc".
        val seriesId = items.firstNotNullOfOrNull { item ->
            item.goldCategoryIds.firstOrNull { it.startsWith("series_parent:") }
                ?.removePrefix("series_parent:")
        }
        val incoming = items.sortedWith(
            compareBy<MediaContent> { it.seasonNumber }.thenBy { it.episodeNumber }
        )
        if (!seriesId.isNullOrBlank()) {
            // Drop the old episode ids first, so episodes missing from the new list do not stay in
            // memory. Re-adding also marks the series as most recent.
            episodeSeriesIds.remove(seriesId)?.let { oldIds ->
                oldIds.forEach { episodeItems.remove(it) }
            }
            episodeSeriesIds[seriesId] = incoming.mapTo(mutableSetOf()) { it.id }
            // Trim to at most 12 series, dropping each evicted series' episodes too.
            while (episodeSeriesIds.size > MAX_EPISODE_SERIES_IN_MEMORY) {
                val (evictSeriesId, evictIds) = episodeSeriesIds.entries.firstOrNull() ?: break
                episodeSeriesIds.remove(evictSeriesId)
                evictIds.forEach { episodeItems.remove(it) }
            }
        }
        // Items with no series id are stored but never tracked, so only clearEpisodeMemory removes
        // them.
        incoming.forEach { episodeItems[it.id] = it }
        revision++
        if (!seriesId.isNullOrBlank()) {
            CloudResumeStore.applyCachedToEpisodes(seriesId, incoming)
        }
    }

    @Synchronized
    fun episodesForSeries(seriesId: String): List<MediaContent> {
        // Removing and re-inserting moves this series to the end of the map, so the eviction loop
        // in addEpisodes, which drops from the front, removes the least recently read series
        // first.
        episodeSeriesIds.remove(seriesId)?.let { ids ->
            episodeSeriesIds[seriesId] = ids
            // The id set keeps the season/episode order it was built in, so no re-sort is needed
            // here.
            return ids.mapNotNull { episodeItems[it] }
        }
        // Fallback for a series that is not tracked: a full scan by its "series_parent:" tag, then
        // sorted by season and episode.
        return episodeItems.values
            .filter { it.goldCategoryIds.contains("series_parent:$seriesId") }
            .sortedWith(compareBy<MediaContent> { it.seasonNumber }.thenBy { it.episodeNumber })
    }

    @Synchronized
    private fun clearEpisodeMemory() {
        episodeItems.clear()
        episodeSeriesIds.clear()
    }

    @Synchronized
    @Suppress("unused")
    fun trimTransientMemory() {
        clearEpisodeMemory()
        revision++
    }

}
