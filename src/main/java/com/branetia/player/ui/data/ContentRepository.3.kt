package com.branetia.player.ui.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ContentRepository {
    // Lookup indexes derived from the current snapshot content.
    private var idIndex: Map<String, MediaContent> = emptyMap()
    private var typeIndex: Map<ContentType, List<MediaContent>> = emptyMap()
    private var categoryIndex: Map<Pair<ContentType, String>, List<MediaContent>> = emptyMap()
    private var recentAll: List<MediaContent> = emptyList()
    private var recentByType: Map<ContentType, List<MediaContent>> = emptyMap()
    private var topByType: Map<ContentType, List<MediaContent>> = emptyMap()
    @Volatile private var searchIndex: Map<String, String> = emptyMap()

    /** Updated items that are not part of the snapshot content. */
    internal val episodeItems = ConcurrentHashMap<String, MediaContent>()

    /**
     * Writes the metadata cache entry for a non-channel item; failures are ignored.
     */
    fun saveMovieMetadataCache(
        context: Context,
        item: MediaContent,
        kind: String,
        language: String? = null,
        sourceScope: String = SourceScope.current()
    ) {
        // Channel items never get a metadata cache entry.
        if (item.type == ContentType.CHANNEL) return
        runCatching {
            val file = movieMetadataFile(context, item.id, kind, language, sourceScope)
            file.parentFile?.mkdirs()
            JSONObject().apply {
                put("media_id", item.id)
                put("source_scope", sourceScope)
                put("kind", kind)
                language?.let { put("language", it) }
                // Only the "external" kind records the artwork and authoritative flags.
                if (kind == "external") {
                    put("artwork_checked", true)
                    put("gold_authoritative", true)
                }
                // Saved as epoch milliseconds.
                put("saved_at", System.currentTimeMillis())
                put("item", contentToJson(context, item))
            }.let { atomicWrite(file, it.toString()) }
        }
    }

    /**
     * Replaces one item, preparing the updated indexes off the main thread.
     */
    suspend fun updateItemAsync(updated: MediaContent, isStillCurrent: () -> Boolean = { true }) {
        // Revision and every index are read together before leaving the calling thread, so the
        // prepared copy is built from one consistent state.
        val oldRevision = revision
        val base = snapshot
        val baseTypeIndex = typeIndex
        val baseCategoryIndex = categoryIndex
        val baseIdIndex = idIndex
        val baseRecentAll = recentAll
        val baseRecentByType = recentByType
        val baseTopByType = topByType
        val baseSearchIndex = searchIndex
        val prepared = withContext(Dispatchers.Default) {
            val old = base.content.firstOrNull { it.id == updated.id }
            if (old == null) null else clonePreparedIndexes(
                snapshot = base,
                old = old,
                replacement = updated,
                typeIndex = baseTypeIndex,
                categoryIndex = baseCategoryIndex,
                recentByType = baseRecentByType,
                topByType = baseTopByType,
                idIndex = baseIdIndex,
                recentAll = baseRecentAll,
                searchIndex = baseSearchIndex,
                revision = oldRevision
            )
        }
        // The id is not in the snapshot content, so updateItem stores it in episodeItems instead.
        if (prepared == null) {
            // Not in the snapshot content: fall back to the synchronous update.
            withContext(Dispatchers.Main.immediate) {
                if (isStillCurrent()) updateItem(updated)
            }
            return
        }
        withContext(Dispatchers.Main.immediate) {
            // Any update applied while preparing bumps the revision; this stale result is then
            // dropped, not retried.
            if (!isStillCurrent() || revision != prepared.revision) return@withContext
            // Copies the current snapshot so that only the content changes and its other fields
            // are kept.
            snapshot = snapshot.copy(content = prepared.content)
            typeIndex = prepared.typeIndex; categoryIndex = prepared.categoryIndex; idIndex = prepared.idIndex
            recentAll = prepared.recentAll; recentByType = prepared.recentByType; topByType = prepared.topByType
            searchIndex = prepared.searchIndex
            // Bumping the revision makes other in-flight preparations based on the old state
            // discard themselves.
            revision++
        }
    }

    /**
     * Replaces many items in one snapshot and index rebuild. The result is dropped when the
     * revision changed while it was being prepared.
     */
    suspend fun updateItemsAsync(updates: List<MediaContent>, isStillCurrent: () -> Boolean = { true }) {
        if (updates.isEmpty()) return
        // With duplicate ids, the last update in the list wins.
        val replacements = updates.associateBy { it.id }
        val oldRevision = revision
        val base = snapshot
        val prepared = withContext(Dispatchers.Default) {
            // Ids not found in the snapshot content are skipped here and never reach episodeItems,
            // unlike in updateItem.
            if (base.content.none { it.id in replacements }) return@withContext null
            val content = base.content.map { replacements[it.id] ?: it }
            content to prepareIndexes(content)
        } ?: return
        withContext(Dispatchers.Main.immediate) {
            if (!isStillCurrent() || revision != oldRevision) return@withContext
            snapshot = snapshot.copy(content = prepared.first)
            applyIndexes(prepared.second)
            revision++
        }
    }

    fun updateItem(updated: MediaContent) {
        val previous = snapshot.content
        val index = previous.indexOfFirst { it.id == updated.id }
        if (index < 0) {
            // Items outside the snapshot content are kept separately.
            episodeItems[updated.id] = updated
            // The revision still increments, so async results prepared before this change are
            // dropped.
            revision++
            return
        }
        val next = previous.toMutableList()
        next[index] = updated
        snapshot = snapshot.copy(content = next)
        // Every call rebuilds all indexes from the full list.
        applyIndexes(prepareIndexes(next)); revision++
    }

    /** System, gold and visible server categories for [type]; server ones in manual order. */
    fun categories(type: ContentType): List<ContentCategory> {
        // Reads the store revisions so callers observe their changes.
        FavoritesStore.revision
        HiddenCategoriesStore.revision
        RecentChannelsStore.revision
        val serverCategories = snapshot.categories
            .filter { it.type == type && it.source == CategorySource.SERVER &&
                !HiddenCategoriesStore.isHidden(type, it.id) }
            .let { ManualOrderStore.applyCategories(type, it) }
        val goldCategories = when (type) {
            ContentType.MOVIE -> listOf(
                ContentCategory("gold_new_movies", "Recently Added", type, CategorySource.GOLD),
                ContentCategory("gold_continue_movies", "Continue Watching", type, CategorySource.GOLD)
            )
            ContentType.SERIES -> listOf(
                ContentCategory("gold_new_series", "Recently Added", type, CategorySource.GOLD),
                ContentCategory("gold_continue_series", "Continue Watching", type, CategorySource.GOLD)
            )
            // Channels have no gold categories.
            ContentType.CHANNEL -> emptyList()
        }
        val systemCategories = buildList {
            add(ContentCategory("system_all", "All", type, CategorySource.SYSTEM))
            add(ContentCategory("system_favorites", "Favorites", type, CategorySource.SYSTEM))
            // Recently Watched is offered only for channels.
            if (type == ContentType.CHANNEL) add(ContentCategory("system_recent_watched", "Recently Watched", type, CategorySource.SYSTEM))
        }
        // Order is fixed: system categories first, then gold, then the visible server categories
        // in manual order.
        return systemCategories + goldCategories + serverCategories
    }
}
