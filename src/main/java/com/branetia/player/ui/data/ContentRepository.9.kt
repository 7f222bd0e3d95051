package com.branetia.player.ui.data

object ContentRepository {

    /**
     * cacheVersion is 1 unless given.
     */
    data class EpisodeCacheData(
        val items: List<MediaContent>,
        val savedAtMs: Long,
        val isFresh: Boolean,
        val cacheVersion: Int = 1
    )

    private data class Snapshot(
        val categories: List<ContentCategory>,
        val content: List<MediaContent>,
        val syncedAtMs: Long
    )

    private data class PreparedItemUpdate(
        val baseRevision: Int,
        val snapshot: Snapshot,
        val indexes: PreparedIndexes
    )

    private data class PreparedIndexes(
        val typeIndex: Map<ContentType, List<MediaContent>>,
        val categoryIndex: Map<Pair<ContentType, String>, List<MediaContent>>,
        val idIndex: Map<String, MediaContent>,
        val recentAll: List<MediaContent>,
        val recentByType: Map<ContentType, List<MediaContent>>,
        val topByType: Map<ContentType, List<MediaContent>>,
        val searchIndex: Map<String, String>
    )

    // Lookup indexes over the loaded content.
    private var typeIndex: Map<ContentType, List<MediaContent>> = emptyMap()
    /**
     * Keyed by type plus category string, so one category name under two types stays in separate
     * lists.
     */
    private var categoryIndex: Map<Pair<ContentType, String>, List<MediaContent>> = emptyMap()
    /**
     * One entry per id; a duplicate id keeps a single item.
     */
    private var idIndex: Map<String, MediaContent> = emptyMap()
    private var recentAll: List<MediaContent> = emptyList()
    private var recentByType: Map<ContentType, List<MediaContent>> = emptyMap()
    private var topByType: Map<ContentType, List<MediaContent>> = emptyMap()
    /**
     * Only searchIndex is volatile, so only a write to it is guaranteed visible to other threads;
     * the other index fields carry no such guarantee.
     */
    @Volatile
    private var searchIndex: Map<String, String> = emptyMap()

}
