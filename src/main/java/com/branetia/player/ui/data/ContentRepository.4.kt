package com.branetia.player.ui.data

import com.branetia.player.ui.util.normalizeArabicSearch
import java.util.PriorityQueue
import kotlin.jvm.Volatile

object ContentRepository {
    fun contentFor(type: ContentType, categoryId: String): List<MediaContent> {
        return when (categoryId) {
            "gold_continue_movies", "gold_continue_series" -> {
                continueWatching().filter { it.type == type }
            }
            "gold_new_movies", "gold_new_series" -> recentByType[type]
                ?.filterNot { HiddenCategoriesStore.isItemHidden(it) } ?: emptyList()
            "gold_top_movies", "gold_top_series" -> topByType[type]
                ?.filterNot { HiddenCategoriesStore.isItemHidden(it) } ?: emptyList()
            "system_all" -> typeIndex[type]
                ?.filterNot { HiddenCategoriesStore.isItemHidden(it) } ?: emptyList()
            "system_favorites" -> typeIndex[type]
                ?.filterNot { HiddenCategoriesStore.isItemHidden(it) }
                ?.filter { FavoritesStore.contains(it.id) } ?: emptyList()
            "system_recent_watched" -> {
                // Stored ids that no longer resolve to content are skipped.
                RecentChannelsStore.all()
                    .mapNotNull { find(it) }
                    .filter { it.type == ContentType.CHANNEL && !HiddenCategoriesStore.isItemHidden(it) }
            }
            else -> categoryIndex[type to categoryId]
                ?.filterNot { HiddenCategoriesStore.isItemHidden(it) } ?: emptyList()
        }
    }

    fun contentCountFor(type: ContentType, categoryId: String): Int {
        return when (categoryId) {
            "gold_continue_movies", "gold_continue_series" -> {
                continueWatching().count { it.type == type }
            }
            "gold_new_movies", "gold_new_series" -> {
                recentByType[type]?.count { !HiddenCategoriesStore.isItemHidden(it) } ?: 0
            }
            "gold_top_movies", "gold_top_series" -> {
                topByType[type]?.count { !HiddenCategoriesStore.isItemHidden(it) } ?: 0
            }
            "system_all" -> {
                typeIndex[type]?.size ?: 0
            }
            "system_favorites" -> {
                typeIndex[type]?.count { !HiddenCategoriesStore.isItemHidden(it) && FavoritesStore.contains(it.id) } ?: 0
            }
            "system_recent_watched" -> {
                RecentChannelsStore.all()
                    .mapNotNull { find(it) }
                    .count { it.type == ContentType.CHANNEL && !HiddenCategoriesStore.isItemHidden(it) }
            }
            else -> {
                categoryIndex[type to categoryId]?.count { !HiddenCategoriesStore.isItemHidden(it) } ?: 0
            }
        }
    }

    // Returns the newest `limit` items; large lists go through a min-heap holding the current top entries.
    private fun topRecent(items: List<MediaContent>, limit: Int = 100): List<MediaContent> {
        // Short lists skip the heap. The stable sort keeps items with equal timestamps in input
        // order rather than ordering them by id.
        if (items.size <= limit) {
            return items.sortedByDescending { it.addedAtEpochSeconds }
        }

        // The heap's head is its oldest entry, with ties broken by the smaller id, so replacing
        // the head always drops the weakest of the kept items.
        val queue = PriorityQueue<MediaContent>(compareBy<MediaContent> { it.addedAtEpochSeconds }.thenBy { it.id })
        items.forEach { item ->
            if (queue.size < limit) {
                queue += item
            } else {
                val smallest = queue.peek()
                // An item replaces the head only if it is strictly newer, or equally new with a
                // larger id. This matches the heap order, so an exact tie leaves the heap
                // unchanged.
                if (item.addedAtEpochSeconds > smallest.addedAtEpochSeconds ||
                    (item.addedAtEpochSeconds == smallest.addedAtEpochSeconds && item.id > smallest.id)
                ) {
                    queue.poll()
                    queue += item
                }
            }
        }

        // The heap has no useful iteration order, so the kept items are re-sorted newest first.
        // For example, 150 items with limit 100 come back as the 100 newest.
        return queue.toList().sortedWith(compareByDescending<MediaContent> { it.addedAtEpochSeconds }.thenByDescending { it.id })
    }

    private var typeIndex: Map<ContentType, List<MediaContent>> = emptyMap()
    private var categoryIndex: Map<Pair<ContentType, String>, List<MediaContent>> = emptyMap()
    private var idIndex: Map<String, MediaContent> = emptyMap()
    private var recentAll: List<MediaContent> = emptyList()
    private var recentByType: Map<ContentType, List<MediaContent>> = emptyMap()
    private var topByType: Map<ContentType, List<MediaContent>> = emptyMap()
    @Volatile private var searchIndex: Map<String, String> = emptyMap()
    @Volatile private var searchIndexRevision = -1

    internal fun prepareIndexes(items: List<MediaContent>): PreparedIndexes {
        val byType = items.groupBy { it.type }
        val byId = items.associateBy { it.id }
        val recentByType = ContentType.entries.associateWith { topRecent(byType[it] ?: emptyList()) }
        // Channels are left out here, and only the 512 newest are kept for recentlyAdded.
        val recentAll = topRecent(items.filterNot { it.type == ContentType.CHANNEL }, limit = 512)

        val byCat = mutableMapOf<Pair<ContentType, String>, MutableList<MediaContent>>()
        items.forEach { item ->
            if (item.serverCategoryId.isNotBlank()) byCat.getOrPut(item.type to item.serverCategoryId) { mutableListOf() }.add(item)
            item.goldCategoryIds.forEach { catId ->
                if (!catId.startsWith("series_parent:")) {
                    byCat.getOrPut(item.type to catId) { mutableListOf() }.add(item)
                }
            }
        }

        val searchIndexMap = emptyMap<String, String>()

        return PreparedIndexes(
            byType, byCat, byId, recentAll, recentByType = recentByType, topByType = emptyMap(), searchIndexMap
        )
    }

    internal fun applyIndexes(prepared: PreparedIndexes) {
        typeIndex = prepared.typeIndex
        categoryIndex = prepared.categoryIndex
        idIndex = prepared.idIndex
        recentAll = prepared.recentAll
        recentByType = prepared.recentByType
        topByType = prepared.topByType
        searchIndex = prepared.searchIndex
        searchIndexRevision = -1
        // Forces continueWatching to rebuild against the new idIndex instead of returning items
        // from the old one.
        continueCacheRepoRevision = -1
    }

    internal fun searchableText(item: MediaContent): String {
        return normalizeArabicSearch("${item.title} ${item.subtitle} ${item.genres.joinToString(" ")}")
    }

    private var continueCacheRepoRevision = -1
    private var continueCachePlaybackRevision = -1
    private var continueCacheHiddenRevision = -1
    private var continueCache: List<MediaContent> = emptyList()
    fun continueWatching(): List<MediaContent> {
        val currentPlaybackRev = PlaybackProgressStore.revision
        val currentHiddenRev = HiddenCategoriesStore.revision
        // The cached list is reused only while the repository, playback and hidden revisions all
        // match. applyIndexes resets the repository revision to force a rebuild.
        if (continueCacheRepoRevision == revision && continueCachePlaybackRevision == currentPlaybackRev && continueCacheHiddenRevision == currentHiddenRev) {
            // The full filtered list is cached, and each call returns at most 25 items.
            return continueCache.take(25)
        }

        val items = PlaybackProgressStore.all().asSequence()
            .filter { (_, progress) -> progress.fraction in 0.01f..0.949f }
            .mapNotNull { (id, progress) -> idIndex[id]?.let { it to progress } }
            .filter { it.first.type != ContentType.CHANNEL && !HiddenCategoriesStore.isItemHidden(it.first) }
            .sortedByDescending { it.second.updatedAt }
            .map { it.first }
            .toList()

        continueCache = items
        continueCacheRepoRevision = revision
        continueCachePlaybackRevision = currentPlaybackRev
        continueCacheHiddenRevision = currentHiddenRev
        return items.take(25)
    }

    fun recentlyAdded(limit: Int = 40): List<MediaContent> =
        recentAll
            .asSequence()
            .filterNot { it.type == ContentType.CHANNEL }
            .filterNot { HiddenCategoriesStore.isItemHidden(it) }
            .take(limit.coerceIn(1, 80))
            .toList()

    fun allServerCategories(type: ContentType): List<ContentCategory> =
        snapshot.categories.filter { it.type == type && it.source == CategorySource.SERVER }
}
