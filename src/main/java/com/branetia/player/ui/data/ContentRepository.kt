/*
 * Holds the media catalogue in memory as one Compose-observable snapshot with derived lookup
 * indexes, plus a per-series episode overlay, and persists both to JSON files under the app's
 * files directory with stream URLs encrypted in chunks. Catalogue refreshes build a
 * PreparedIndexes off the main thread, then publish the snapshot, the indexes and a bumped
 * revision together on the main thread. Guarded variants drop the result when a caller check fails
 * or the revision moved in the meantime. Reads such as contentFor, continueWatching and search go
 * through the indexes, and continue-watching and search results are cached per revision. The
 * snapshot and episode caches are written by hand through AtomicFile with stream_chunks ahead of
 * the item array, so the streaming readers can attach decrypted URLs to each item as it is parsed,
 * and storageMutex serializes the suspend cache reads, writes and clears.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branetia.player.ui.util.normalizeArabicSearch
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import kotlin.comparisons.compareValues
import kotlin.jvm.Volatile
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton: the main thread reads its state for composition, while index preparation
 * and disk work run on Dispatchers.Default and Dispatchers.IO and hand their results back through
 * the main thread.
 */
object ContentRepository {

    /**
     * Format marker written into both cache files. Readers decrypt per-item streams_secure fields
     * only for files whose cache_version is below this, because version 2 files keep streams in
     * stream_chunks instead.
     */
    private const val CACHE_VERSION = 2
    /**
     * An episode cache no older than this (12 hours) is reported as fresh by
     * readEpisodesCacheData.
     */
    private const val EPISODE_FRESH_MS = 43_200_000L
    /**
     * Episode caches older than this (7 days) are deleted on read, and pruneEpisodeDisk applies
     * the same age to files on disk.
     */
    private const val EPISODE_STALE_MAX_MS = 604_800_000L
    /**
     * Upper bound on series tracked in episodeSeriesIds. Adding a thirteenth evicts the series
     * least recently added or read, together with its episodes in episodeItems.
     */
    private const val MAX_EPISODE_SERIES_IN_MEMORY = 12
    /**
     * Number of items whose stream URLs are encrypted together into one stream_chunks string; e.g.
     * 600 items with streams give chunks of 256, 256 and 88.
     */
    private const val STREAM_CHUNK_SIZE = 256

    /**
     * Compose state, so composables reading content or categories recompose when a new catalogue
     * is published. Categories, content and sync time are swapped together as one value.
     */
    private var snapshot by mutableStateOf(Snapshot(emptyList(), emptyList(), 0L))


    /**
     * Revisions the continueCache was built against. A value of -1 forces a rebuild, and
     * applyIndexes resets the repository revision field to -1 after every publish.
     */
    private var continueCacheRepoRevision = -1
    private var continueCachePlaybackRevision = -1
    private var continueCacheHiddenRevision = -1
    /**
     * Full continue-watching list from the last rebuild; callers receive at most its first 25
     * entries.
     */
    private var continueCache: List<MediaContent> = emptyList()


    // Episode ids per series, kept in access order so the eldest series is evicted first.
    private val episodeSeriesIds = LinkedHashMap<String, Set<String>>()

    /**
     * Bumped after every change to the snapshot, the indexes or the episode memory. Prepared
     * updates compare against it to detect concurrent changes, and because it is Compose state,
     * readers also recompose when it moves.
     */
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
     * Distinct non-blank sport names, in the order the matches first mention them; when no match
     * names a sport, the demo list is returned instead.
     */
    val sports: List<String>
        get() = remoteMatches.map { it.sport }
            .filter { it.isNotBlank() }
            .distinct()
            .ifEmpty { DemoRepository.sports }

    /**
     * Each argument replaces its list only when non-null, so passing an empty list clears it while
     * omitting the argument keeps the current list.
     */
    fun setRemoteHomeContent(
        announcements: List<Announcement>? = null,
        matches: List<MatchItem>? = null,
    ) {
        announcements?.let { remoteAnnouncements = it }
        matches?.let { remoteMatches = it }
    }

    /**
     * True once a published snapshot holds any item; clearMemoryOnly makes it false again.
     */
    fun hasRealContent(): Boolean = snapshot.content.isNotEmpty()

    /**
     * Zero before any publish and after clearMemoryOnly.
     */
    fun lastSyncedAtMs(): Long = snapshot.syncedAtMs

    @Suppress("unused")
    suspend fun replaceAsync(
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long = System.currentTimeMillis(),
    ) {
        // Prepare catalog indexes off the main thread, then publish them on the main thread.
        val prepared = withContext(Dispatchers.Default) { prepareIndexesForReplace(content) }
        // Main.immediate publishes without an extra dispatch when the caller is already on the
        // main thread; the snapshot, indexes and revision are then set together there.
        withContext(Dispatchers.Main.immediate) {
            publishCatalog(categories, content, syncedAtMs, prepared)
        }
    }

    /**
     * Returns true only when the catalogue was actually swapped, so callers can tell a dropped
     * refresh from a published one.
     */
    suspend fun replaceAsyncGuarded(
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long = System.currentTimeMillis(),
        isStillCurrent: () -> Boolean,
    ): Boolean {
        // Prepare catalog indexes off the main thread, then swap state only if the caller
        // still considers this refresh current.
        val prepared = withContext(Dispatchers.Default) { prepareIndexesForGuardedReplace(content) }
        return withContext(Dispatchers.Main.immediate) {
            publishCatalogIfCurrent(isStillCurrent, categories, content, syncedAtMs, prepared)
        }
    }

    /**
     * Synchronous variant that builds the indexes on the calling thread. The order snapshot,
     * indexes, revision means anything keyed on the new revision sees indexes that match the
     * snapshot, and CloudResumeStore is told only after all three are in place.
     */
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

    /**
     * Locks the repository object, which episodesForSeries, clearEpisodeMemory and
     * trimTransientMemory also lock, so the series map and its id sets change together.
     */
    @Synchronized
    fun addEpisodes(items: List<MediaContent>) {
        if (items.isEmpty()) return
        // The series comes from the first item carrying a "series_parent:" category; e.g.
        // "series_parent:42" gives "42". Items with no such category are still stored below but
        // are never tracked for eviction.
        val seriesId = items.firstNotNullOfOrNull { item ->
            item.goldCategoryIds.firstOrNull { it.startsWith("series_parent:") }
                ?.removePrefix("series_parent:")
        }
        // The stored id set keeps this sorted order, since mapTo fills an insertion-ordered set,
        // and episodesForSeries returns episodes in that order.
        val incoming = items.sortedWith(
            AddEpisodesThenBy<MediaContent>(AddEpisodesCompareBy<MediaContent>())
        )
        if (!seriesId.isNullOrBlank()) {
            // Episodes stored earlier for the same series are removed first, so ones missing from
            // the new list do not linger in episodeItems.
            episodeSeriesIds.remove(seriesId)?.let { oldIds ->
                oldIds.forEach { episodeItems.remove(it) }
            }
            // Reinserting puts the series at the tail of the insertion-ordered map, making it the
            // last candidate for eviction.
            episodeSeriesIds[seriesId] = incoming.mapTo(mutableSetOf()) { it.id }
            // Evicts from the head, the series least recently added or read, until at most 12
            // remain; each evicted series takes its episode ids out of episodeItems.
            while (episodeSeriesIds.size > MAX_EPISODE_SERIES_IN_MEMORY) {
                val (evictSeriesId, evictIds) = episodeSeriesIds.entries.firstOrNull() ?: break
                episodeSeriesIds.remove(evictSeriesId)
                evictIds.forEach { episodeItems.remove(it) }
            }
        }
        // Items are stored after eviction, so no series evicted above can drop any of them before
        // revision moves.
        incoming.forEach { episodeItems[it.id] = it }
        revision++
        if (!seriesId.isNullOrBlank()) {
            // The sorted episodes go to CloudResumeStore only when a series id was found.
            CloudResumeStore.applyCachedToEpisodes(seriesId, incoming)
        }
    }

    @Synchronized
    fun episodesForSeries(seriesId: String): List<MediaContent> {
        // A tracked series is moved to the tail by the remove and reinsert, and its episodes come
        // back in stored order, skipping ids no longer in episodeItems.
        episodeSeriesIds.remove(seriesId)?.let { ids ->
            episodeSeriesIds[seriesId] = ids
            return ids.mapNotNull { episodeItems[it] }
        }
        // An untracked series falls back to scanning every stored episode for its series_parent
        // category; this lookup does not start tracking the series.
        return episodeItems.values
            .filter { it.goldCategoryIds.contains("series_parent:$seriesId") }
            .sortedWith(EpisodesForSeriesThenBy<MediaContent>(EpisodesForSeriesCompareBy<MediaContent>()))
    }

    /**
     * Clears the items and the series map together so no tracked id points at a missing entry. It
     * does not bump the revision itself.
     */
    @Synchronized
    private fun clearEpisodeMemory() {
        episodeItems.clear()
        episodeSeriesIds.clear()
    }

    /**
     * Frees the episode memory but leaves the catalogue snapshot and its indexes in place; the
     * revision bump lets observers notice that the episodes are gone.
     */
    @Synchronized
    @Suppress("unused")
    fun trimTransientMemory() {
        clearEpisodeMemory()
        revision++
    }


    /**
     * Result of reading one series' episode cache. isFresh is true when the file is no older than
     * the fresh age passed to readEpisodesCacheData, and cacheVersion is the version written in
     * the file.
     */
    data class EpisodeCacheData(
        val items: List<MediaContent>,
        val savedAtMs: Long,
        val isFresh: Boolean,
        val cacheVersion: Int = 1
    )

    /**
     * Catalogue state replaced as a whole through the snapshot field, either as a new value or as
     * a copy with new content.
     */
    internal data class Snapshot(
        val categories: List<ContentCategory>,
        val content: List<MediaContent>,
        val syncedAtMs: Long
    )

    /**
     * A single-item update computed off the main thread. baseRevision is the revision it was
     * derived from, and ApplyPreparedItemUpdate discards the update if the revision has moved
     * since.
     */
    internal data class PreparedItemUpdate(
        val baseRevision: Int,
        val snapshot: Snapshot,
        val indexes: PreparedIndexes
    )

    /**
     * All derived lookups for one content list, built by prepareIndexes or patched by
     * prepareUpdatedItem and installed together by applyIndexes. searchIndex maps an item id to
     * its normalized searchable text.
     */
    internal data class PreparedIndexes(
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
     * Keyed by item type and category id; it covers serverCategoryId and every gold category id
     * except series_parent links.
     */
    private var categoryIndex: Map<Pair<ContentType, String>, List<MediaContent>> = emptyMap()
    /**
     * Catalogue items by id; find consults episodeItems before this map.
     */
    private var idIndex: Map<String, MediaContent> = emptyMap()
    /**
     * Up to 512 of the newest non-channel items, newest first.
     */
    private var recentAll: List<MediaContent> = emptyList()
    /**
     * Up to 100 of the newest items per content type, newest first, with an entry for every
     * ContentType even when that entry is empty.
     */
    private var recentByType: Map<ContentType, List<MediaContent>> = emptyMap()
    /**
     * Per type, up to 80 rated items, highest rating first.
     */
    private var topByType: Map<ContentType, List<MediaContent>> = emptyMap()
    /**
     * Volatile because currentSearchIndex may rebuild and publish this map from whichever thread
     * runs a search.
     */
    @Volatile
    private var searchIndex: Map<String, String> = emptyMap()

    /**
     * Parsed snapshot cache. sourceFingerprint is empty when the file had none, and cacheVersion
     * tells upgradeCacheFormatIfNeeded whether a rewrite is due.
     */
    data class CacheData(
        val categories: List<ContentCategory>,
        val content: List<MediaContent>,
        val syncedAtMs: Long,
        val sourceFingerprint: String = "",
        val cacheVersion: Int = 1
    )

    /**
     * Directory under filesDir for per-item metadata caches, with one subdirectory per source
     * scope.
     */
    private const val MOVIE_METADATA_DIR = "gold_movie_metadata"

    // Per-item metadata file: hashed id plus sanitized kind and optional language, inside the source scope directory.
    private fun movieMetadataFile(context: Context, mediaId: String, kind: String, language: String?, sourceScope: String): File {
        // The id is hashed so that any id yields a valid file name: the SHA-256 digest as hex, cut
        // to the first 32 characters (16 bytes).
        val digest = MessageDigest.getInstance("SHA-256").digest(mediaId.toByteArray(Charsets.UTF_8))
        val idHash = digest.joinToString("") { byte -> "%02x".format(byte) }.take(32)
        // Lowercases the text and maps every character outside a-z, 0-9, underscore and dash to an
        // underscore; e.g. kind "External" with language "pt-BR" gives the suffix
        // "external_pt-br".
        val safeKind = kind.lowercase().replace(Regex("[^a-z0-9_-]"), "_")
        // An empty language becomes null and is left out of the name. A non-empty language never
        // becomes blank, because every character maps to some character.
        val safeLanguage = language?.lowercase()?.replace(Regex("[^a-z0-9_-]"), "_")?.takeIf { it.isNotBlank() }
        val suffix = if (safeLanguage == null) safeKind else "${safeKind}_$safeLanguage"
        return File(File(File(context.filesDir, MOVIE_METADATA_DIR), sourceScope), "${idHash}_$suffix.json")
    }

    /**
     * Enums are stored by name and read back with enumValueOr, so renaming an enum constant makes
     * older files fall back to the defaults in categoryFromJson.
     */
    private fun categoryToJson(c: ContentCategory): JSONObject = JSONObject()
        .put("id", c.id)
        .put("title", c.title)
        .put("type", c.type.name)
        .put("source", c.source.name)

    /**
     * A missing or unknown type falls back to CHANNEL, and a missing or unknown source falls back
     * to SERVER.
     */
    private fun categoryFromJson(o: JSONObject): ContentCategory = ContentCategory(
        id = o.optString("id"),
        title = o.optString("title"),
        type = enumValueOr(ContentType.CHANNEL, o.optString("type")),
        source = enumValueOr(CategorySource.SERVER, o.optString("source"))
    )

    /**
     * Serializes an item for the caches. With includeSecureStreams the URLs are encrypted into
     * streams_secure; otherwise they are left out and must be written through
     * writeSecureStreamChunks. Optional fields are written only when non-null, so contentFromJson
     * can tell an absent value from zero.
     */
    private fun contentToJson(context: Context, m: MediaContent, includeSecureStreams: Boolean = true): JSONObject = JSONObject()
        .put("id", m.id)
        .put("title", m.title)
        .put("type", m.type.name)
        .put("server_category_id", m.serverCategoryId)
        .put("gold_category_ids", JSONArray(m.goldCategoryIds.toList()))
        .put("subtitle", m.subtitle)
        .put("progress", m.progress)
        .put("favorite", m.isFavorite)
        .put("recent", m.isRecentlyAdded)
        .apply {
            if (includeSecureStreams && m.streamUrls.isNotEmpty()) {
                val streamJson = JSONArray(m.streamUrls).toString()
                // getOrThrow lets an encryption failure abort the whole write, and the callers'
                // runCatching turns it into a failed save.
                put("streams_secure", CacheCrypto.protectResult(context, streamJson).getOrThrow())
            }
        }
        .apply { m.season?.let { put("season", it) } }
        .apply { m.episode?.let { put("episode", it) } }
        .put("overview", m.overview)
        .apply { m.rating?.let { put("rating", it) } }
        .put("rating_source", m.ratingSource)
        .put("age_rating", m.ageRating)
        .put("genres", JSONArray(m.genres))
        .apply { m.year?.let { put("year", it) } }
        .apply { m.durationMinutes?.let { put("duration", it) } }
        .apply { m.trailerUrl?.let { put("trailer", it) } }
        .apply { m.seasonCount?.let { put("season_count", it) } }
        .apply { m.episodeCount?.let { put("episode_count", it) } }
        .apply { m.posterUrl?.let { put("poster", it) } }
        .apply { m.backdropUrl?.let { put("backdrop", it) } }
        .put("added_at", m.addedAtEpochSeconds)
        .put("cast", JSONArray().also { items -> m.cast.forEach { cast -> items.put(JSONObject().put("name", cast.name).put("role", cast.role).apply { cast.photoUrl?.let { p -> put("photo", p) } }) } })

    /**
     * Stream URLs come from resolvedStreams when given (decrypted stream_chunks). Otherwise they
     * come from a per-item streams_secure field when decryption is allowed and the field is
     * present, and failing that from a plain streams array, which is empty if absent.
     */
    private fun contentFromJson(context: Context, o: JSONObject, resolvedStreams: List<String>? = null, decryptSecureStreams: Boolean = true): MediaContent = MediaContent(
        id = o.optString("id"),
        title = o.optString("title"),
        type = enumValueOr(ContentType.CHANNEL, o.optString("type")),
        serverCategoryId = o.optString("server_category_id"),
        goldCategoryIds = toStringSet(o.optJSONArray("gold_category_ids")),
        subtitle = o.optString("subtitle"),
        progress = o.optDouble("progress", 0.0).toFloat(),
        isFavorite = o.optBoolean("favorite", false),
        isRecentlyAdded = o.optBoolean("recent", false),
        streamUrls = resolvedStreams ?: if (decryptSecureStreams && o.optString("streams_secure").isNotBlank()) toStringList(JSONArray(CacheCrypto.revealResult(context, o.optString("streams_secure")).getOrThrow())) else toStringList(o.optJSONArray("streams")),
        season = o.optIntNullable("season"),
        episode = o.optIntNullable("episode"),
        overview = o.optString("overview"),
        rating = if (o.has("rating")) o.optDouble("rating") else null,
        ratingSource = o.optString("rating_source"),
        ageRating = o.optString("age_rating"),
        genres = toStringList(o.optJSONArray("genres")),
        year = o.optIntNullable("year"),
        durationMinutes = o.optIntNullable("duration"),
        trailerUrl = o.optString("trailer").takeIf { it.isNotBlank() },
        cast = toCast(o.optJSONArray("cast")),
        seasonCount = o.optIntNullable("season_count"),
        episodeCount = o.optIntNullable("episode_count"),
        posterUrl = o.optString("poster").takeIf { it.isNotBlank() },
        backdropUrl = o.optString("backdrop").takeIf { it.isNotBlank() },
        addedAtEpochSeconds = o.optLong("added_at", 0L)
    )

    /**
     * enumValueOf throws for an unknown or empty name, and the fallback is returned in that case.
     */
    private inline fun <reified T : Enum<T>> enumValueOr(fallback: T, raw: String): T = runCatching { enumValueOf<T>(raw) }.getOrDefault(fallback)

    /**
     * A missing key or a JSON null gives null instead of optInt's 0.
     */
    private fun JSONObject.optIntNullable(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

    /**
     * Blank entries are dropped, so the result can be shorter than the array.
     */
    private fun toStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
    }

    private fun toStringSet(array: JSONArray?): Set<String> = toStringList(array).toSet()
    /**
     * Non-object entries are skipped, and a blank photo becomes null.
     */
    private fun toCast(array: JSONArray?): List<CastMember> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val cast = CastMember(name = item.optString("name"), role = item.optString("role"), photoUrl = item.optString("photo").takeIf { it.isNotBlank() })
                add(cast)
            }
        }
    }

    /**
     * Applies mapper to each object entry, skipping non-objects and entries the mapper turns into
     * null.
     */
    private fun <T> toObjects(array: JSONArray?, mapper: (JSONObject) -> T?): List<T> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                mapper(item)?.let(::add)
            }
        }
    }
    /**
     * Streams the file with JsonReader. cache_version and stream_chunks must come before episodes,
     * as saveEpisodesCache writes them, because each episode is matched against the version and
     * the decrypted streams while it is being parsed. Any parse or decryption error returns null
     * through runCatching.
     */
    fun readEpisodesCacheData(
        context: Context,
        seriesId: String,
        freshAgeMs: Long = EPISODE_FRESH_MS,
        staleMaxAgeMs: Long = EPISODE_STALE_MAX_MS
    ): EpisodeCacheData? {
        return runCatching {
            val file = episodeCacheFile(context, seriesId)
            // A missing file just means there is no cache.
            if (!file.isFile) return@runCatching null
            var cachedSeriesId = ""
            var savedAt = 0L
            var sourceScope = ""
            var cacheVersion = 1
            val streamsByEpisode = mutableMapOf<String, List<String>>()
            val items = mutableListOf<MediaContent>()
            AtomicFile(file).openRead().bufferedReader().use { rawReader ->
                JsonReader(rawReader).use { reader ->
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "series_id" -> cachedSeriesId = readStringFlexible(reader)
                            "source_scope" -> sourceScope = readStringFlexible(reader)
                            "cache_version" -> cacheVersion = readIntFlexible(reader, 1)
                            "saved_at" -> savedAt = readLongFlexible(reader, 0L)
                            "stream_chunks" -> readSecureStreamChunks(context, reader, streamsByEpisode)
                            "episodes" -> {
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    // Non-object entries in the array are skipped.
                                    val item = readJsonValue(reader) as? JSONObject ?: continue
                                    val itemId = item.optString("id")
                                    val resolvedStreams = streamsByEpisode[itemId]
                                    // Version 2 files keep streams only in stream_chunks, so a
                                    // per-item streams_secure field is decrypted only for older
                                    // files.
                                    items += contentFromJson(
                                        context,
                                        item,
                                        resolvedStreams = resolvedStreams,
                                        decryptSecureStreams = cacheVersion < CACHE_VERSION
                                    )
                                }
                                reader.endArray()
                            }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
            }
            // A cache written for another series or source scope is discarded.
            if (cachedSeriesId.isNotBlank() && cachedSeriesId != seriesId) {
                // A mismatching file is deleted rather than merely ignored.
                AtomicFile(file).delete()
                return@runCatching null
            }
            if (sourceScope.isNotBlank() && sourceScope != SourceScope.current()) {
                AtomicFile(file).delete()
                return@runCatching null
            }
            // A file without saved_at or with no episodes is treated as absent but left on disk.
            if (savedAt <= 0L || items.isEmpty()) return@runCatching null
            // Clamped at zero, so a save time ahead of the clock counts as brand new. E.g. a file
            // saved 13 hours ago is 46,800,000 ms old, which exceeds the 43,200,000 fresh limit
            // but not the 604,800,000 stale limit, so its items come back with isFresh false.
            val ageMs = (System.currentTimeMillis() - savedAt).coerceAtLeast(0L)
            if (ageMs > staleMaxAgeMs) {
                AtomicFile(file).delete()
                return@runCatching null
            }
            EpisodeCacheData(
                items,
                savedAt,
                ageMs <= freshAgeMs,
                cacheVersion
            )
        }.getOrNull()
    }

    /**
     * Uses one age for both limits, so only fresh items come back and anything older is deleted;
     * e.g. with the default, a 13-hour-old file is removed and an empty list is returned.
     */
    fun readEpisodesCache(
        context: Context,
        seriesId: String,
        maxAgeMs: Long = EPISODE_FRESH_MS
    ): List<MediaContent> {
        return readEpisodesCacheData(
            context,
            seriesId,
            freshAgeMs = maxAgeMs,
            staleMaxAgeMs = maxAgeMs
        )?.items.orEmpty()
    }

    /**
     * Reads the whole file into a JSONObject and collects the non-blank episode ids without
     * decrypting any streams. A mismatching series or scope gives an empty set and, unlike
     * readEpisodesCacheData, leaves the file in place.
     */
    fun readEpisodeIdsCache(
        context: Context,
        seriesId: String
    ): Set<String> {
        return runCatching {
            val file = episodeCacheFile(context, seriesId)
            if (!file.isFile) return@runCatching emptySet()
            val raw = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            val obj = JSONObject(raw)
            val cachedSeriesId = obj.optString("series_id")
            val sourceScope = obj.optString("source_scope")
            if (cachedSeriesId.isNotBlank() && cachedSeriesId != seriesId) return@runCatching emptySet()
            if (sourceScope.isNotBlank() && sourceScope != SourceScope.current()) return@runCatching emptySet()
            val episodes = obj.optJSONArray("episodes") ?: return@runCatching emptySet()
            buildSet {
                for (index in 0 until episodes.length()) {
                    val item = episodes.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isNotBlank()) add(id)
                }
            }
        }.getOrDefault(emptySet())
    }

    /**
     * Writes the JSON by hand into an AtomicFile, so the old file stays intact until finishWrite.
     * The key order puts cache_version and stream_chunks before episodes, which
     * readEpisodesCacheData relies on. Empty lists are not written, and any failure is swallowed
     * by runCatching.
     */
    fun saveEpisodesCache(
        context: Context,
        seriesId: String,
        items: List<MediaContent>,
        sourceScope: String = SourceScope.current()
    ) {
        if (items.isEmpty()) return
        runCatching {
            // The path uses the scope passed in, so a cache saved for one scope lands in that
            // scope's directory.
            val file = episodeCacheFile(context, seriesId, sourceScope)
            file.parentFile?.mkdirs()
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192).let { writer ->
                    writer.append('{')
                    // This literal must stay equal to CACHE_VERSION; otherwise readers would look
                    // for per-item streams that are not there.
                    writer.append("\"cache_version\":").append("2")
                    writer.append(",\"saved_at\":").append(System.currentTimeMillis().toString())
                    writer.append(",\"series_id\":").append(JSONObject.quote(seriesId))
                    writer.append(",\"source_scope\":").append(JSONObject.quote(sourceScope))
                    writer.append(",\"stream_chunks\":[")
                    writeSecureStreamChunks(writer, context, items)
                    writer.append("]")
                    writer.append(",\"episodes\":[")
                    items.forEachIndexed { index, item ->
                        if (index > 0) writer.append(',')
                        // Streams are omitted here because writeSecureStreamChunks has already
                        // written them.
                        writer.append(contentToJson(context, item, includeSecureStreams = false).toString())
                    }
                    writer.append("]}")
                    writer.flush()
                }
                atomic.finishWrite(output)
            } catch (error: Throwable) {
                // failWrite removes the partial temporary file and keeps the previous cache.
                // Rethrowing reaches runCatching and skips the pruning below.
                atomic.failWrite(output)
                throw error
            }
            // Pruning runs only after a successful write, and only within this scope's directory.
            pruneEpisodeDisk(file.parentFile)
        }
    }

    /**
     * Returns null when the file is missing or unreadable, or when its stored media_id or
     * source_scope differs from the request. The item inside keeps its streams in streams_secure,
     * which contentFromJson decrypts.
     */
    fun readMovieMetadataCache(
        context: Context,
        mediaId: String,
        kind: String,
        language: String? = null,
        sourceScope: String = SourceScope.current()
    ): MediaContent? {
        return runCatching {
            val file = movieMetadataFile(context, mediaId, kind, language, sourceScope)
            if (!file.isFile) return@runCatching null
            val raw = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            val obj = JSONObject(raw)
            if (obj.optString("media_id") != mediaId) return@runCatching null
            if (obj.optString("source_scope") != sourceScope) return@runCatching null
            obj.optJSONObject("item")?.let { contentFromJson(context, it) }
        }.getOrNull()
    }

    /**
     * True unless an external entry exists and records artwork_checked; a missing or unreadable
     * file also counts as needing repair.
     */
    fun externalMovieArtworkNeedsRepair(
        context: Context,
        mediaId: String,
        language: String? = null,
        sourceScope: String = SourceScope.current()
    ): Boolean {
        return runCatching {
            val file = movieMetadataFile(context, mediaId, "external", language, sourceScope)
            if (!file.isFile) return@runCatching true
            val raw = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            !JSONObject(raw).optBoolean("artwork_checked", false)
        }.getOrDefault(true)
    }

    /**
     * False unless an external entry exists with gold_authoritative set; saveMovieMetadataCache
     * sets that flag on every external write.
     */
    fun externalMetadataCacheIsGoldAuthoritative(
        context: Context,
        mediaId: String,
        language: String? = null,
        sourceScope: String = SourceScope.current()
    ): Boolean {
        return runCatching {
            val file = movieMetadataFile(context, mediaId, "external", language, sourceScope)
            if (!file.isFile) return@runCatching false
            val raw = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            JSONObject(raw).optBoolean("gold_authoritative", false)
        }.getOrDefault(false)
    }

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
        // Channels are never cached here, and the method returns without any signal.
        if (item.type == ContentType.CHANNEL) return
        runCatching {
            val file = movieMetadataFile(context, item.id, kind, language, sourceScope)
            file.parentFile?.mkdirs()
            JSONObject().apply {
                put("media_id", item.id)
                put("source_scope", sourceScope)
                put("kind", kind)
                language?.let { put("language", it) }
                // External entries are marked both artwork-checked and authoritative, the two
                // flags the checks above read back.
                if (kind == "external") {
                    put("artwork_checked", true)
                    put("gold_authoritative", true)
                }
                put("saved_at", System.currentTimeMillis())
                // Uses the default includeSecureStreams, so the stream URLs are stored encrypted
                // inside the item.
                put("item", contentToJson(context, item))
            }.let { atomicWrite(file, it.toString()) }
        }
    }

    /**
     * Replaces one item, preparing the updated indexes off the main thread.
     */
    suspend fun updateItemAsync(updated: MediaContent, isStillCurrent: () -> Boolean = { true }) {
        // The revision and every index are captured together on the calling thread, so the patch
        // is built from one state even if a publish lands while it is being prepared.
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
            prepareUpdatedItem(
                base,
                updated,
                baseTypeIndex,
                baseCategoryIndex,
                baseRecentByType,
                baseTopByType,
                baseIdIndex,
                baseRecentAll,
                baseSearchIndex,
                oldRevision
            )
        }
        if (prepared == null) {
            // Not in the snapshot content: fall back to the synchronous update.
            withContext(Dispatchers.Main.immediate) {
                // This path stores the item in episodeItems without comparing revisions.
                UpdateItemIfCurrent(isStillCurrent, updated).run()
            }
            return
        }
        withContext(Dispatchers.Main.immediate) {
            // Dropped if isStillCurrent fails or the revision has moved since oldRevision was
            // read.
            ApplyPreparedItemUpdate(isStillCurrent, prepared).run()
        }
    }

    /**
     * Replaces many items in one snapshot and index rebuild. The result is dropped when the
     * revision changed while it was being prepared.
     */
    suspend fun updateItemsAsync(updates: List<MediaContent>, isStillCurrent: () -> Boolean = { true }) {
        if (updates.isEmpty()) return
        // When updates repeat an id, the last entry wins, because associateBy keeps the last
        // value.
        val replacements = updates.associateBy { it.id }
        val oldRevision = revision
        val base = snapshot
        val prepared = withContext(Dispatchers.Default) {
            // Null when no update id is in the snapshot. Nothing is stored then, unlike
            // updateItem, which keeps such items in episodeItems.
            prepareItemsUpdate(base, replacements)
        } ?: return
        withContext(Dispatchers.Main.immediate) {
            applyPreparedUpdate(isStillCurrent, oldRevision, prepared)
        }
    }

    /**
     * Synchronous single-item replace. When the item is found, every index is rebuilt from scratch
     * on the calling thread, even if only display fields changed.
     */
    fun updateItem(updated: MediaContent) {
        val previous = snapshot.content
        val index = previous.indexOfFirst { it.id == updated.id }
        if (index < 0) {
            // Items outside the snapshot content are kept separately.
            episodeItems[updated.id] = updated
            revision++
            return
        }
        val next = previous.toMutableList()
        next[index] = updated
        snapshot = snapshot.copy(content = next)
        applyIndexes(prepareIndexes(next)); revision++
    }

    /** System, gold and visible server categories for [type]; server ones in manual order. */
    fun categories(type: ContentType): List<ContentCategory> {
        // Reads the store revisions so callers observe their changes.
        FavoritesStore.revision
        HiddenCategoriesStore.revision
        RecentChannelsStore.revision
        // Server categories for the type, minus the hidden ones, in ManualOrderStore's order.
        val serverCategories = snapshot.categories
            .filter { it.type == type && it.source == CategorySource.SERVER &&
                !HiddenCategoriesStore.isHidden(type, it.id) }
            .let { ManualOrderStore.applyCategories(type, it) }
        // Only movies and series get gold rows.
        val goldCategories = when (type) {
            ContentType.MOVIE -> listOf(
                ContentCategory("gold_new_movies", "Recently Added", type, CategorySource.GOLD),
                ContentCategory("gold_continue_movies", "Continue Watching", type, CategorySource.GOLD)
            )
            ContentType.SERIES -> listOf(
                ContentCategory("gold_new_series", "Recently Added", type, CategorySource.GOLD),
                ContentCategory("gold_continue_series", "Continue Watching", type, CategorySource.GOLD)
            )
            ContentType.CHANNEL -> emptyList()
        }
        // All and Favorites for every type, plus Recently Watched for channels.
        val systemCategories = buildList {
            add(ContentCategory("system_all", "All", type, CategorySource.SYSTEM))
            add(ContentCategory("system_favorites", "Favorites", type, CategorySource.SYSTEM))
            if (type == ContentType.CHANNEL) add(ContentCategory("system_recent_watched", "Recently Watched", type, CategorySource.SYSTEM))
        }
        // The order is system, then gold, then server; e.g. for MOVIE: All, Favorites, Recently
        // Added, Continue Watching, then the visible server categories.
        return systemCategories + goldCategories + serverCategories
    }
    /**
     * Maps a category id to its items through the prepared indexes, and every branch drops items
     * that HiddenCategoriesStore hides. Unknown ids fall through to categoryIndex and give an
     * empty list when nothing is indexed under them.
     */
    fun contentFor(type: ContentType, categoryId: String): List<MediaContent> {
        return when (categoryId) {
            "gold_continue_movies", "gold_continue_series" -> {
                // The continue-watching list is shared between types and filtered here.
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
                // Resolves recently watched ids through find, so episode items are checked too,
                // and drops ids that are no longer known.
                RecentChannelsStore.all()
                    .mapNotNull { find(it) }
                    .filter { it.type == ContentType.CHANNEL && !HiddenCategoriesStore.isItemHidden(it) }
            }
            else -> categoryIndex[type to categoryId]
                ?.filterNot { HiddenCategoriesStore.isItemHidden(it) } ?: emptyList()
        }
    }

    /**
     * Count counterpart of contentFor; most branches count in place instead of building the
     * filtered list.
     */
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
        // Small lists are sorted newest first. sortedWith is stable, so items with equal
        // timestamps keep their input order.
        if (items.size <= limit) {
            return items.sortedWith(TopRecentSortedDescendingComparator<MediaContent>())
        }

        // A min-heap ordered oldest first, with ties broken by the smaller id, so its head is
        // always the weakest of the items kept.
        val queue = PriorityQueue<MediaContent>(TopRecentThenByComparator(TopRecentAscendingComparator<MediaContent>()))
        items.forEach { item ->
            if (queue.size < limit) {
                queue += item
            } else {
                val smallest = queue.peek()
                // The head is replaced only by a newer item, or by one with an equal time and a
                // greater id. This matches the heap's order, so the result does not depend on
                // input order.
                if (item.addedAtEpochSeconds > smallest.addedAtEpochSeconds ||
                    (item.addedAtEpochSeconds == smallest.addedAtEpochSeconds && item.id > smallest.id)
                ) {
                    queue.poll()
                    queue += item
                }
            }
        }

        // Final order is newest first, with ties broken by the greater id first.
        return queue.toList().sortedWith(TopRecentThenByDescendingComparator(TopRecentDescendingComparator<MediaContent>()))
    }


    /**
     * Builds every lookup from scratch without touching repository state, which is why it can run
     * on Dispatchers.Default.
     */
    internal fun prepareIndexes(items: List<MediaContent>): PreparedIndexes {
        val byType = items.groupBy { it.type }
        // When ids repeat, the last item wins.
        val byId = items.associateBy { it.id }
        // Every ContentType gets an entry, which is empty when the type has no items.
        val recentByType = ContentType.entries.associateWith { topRecent(byType[it] ?: emptyList()) }
        // Channels are left out of the cross-type recent list, which keeps up to 512 items.
        val recentAll = topRecent(items.filterNot { it.type == ContentType.CHANNEL }, limit = 512)

        val byCat = mutableMapOf<Pair<ContentType, String>, MutableList<MediaContent>>()
        items.forEach { item ->
            if (item.serverCategoryId.isNotBlank()) byCat.getOrPut(item.type to item.serverCategoryId) { mutableListOf() }.add(item)
            // Gold category ids are indexed under the same type key as server ones, except
            // series_parent links, which addEpisodes uses to group episodes instead.
            item.goldCategoryIds.forEach { catId ->
                if (!catId.startsWith("series_parent:")) {
                    byCat.getOrPut(item.type to catId) { mutableListOf() }.add(item)
                }
            }
        }

        // Left empty here. applyIndexes resets searchIndexRevision, and currentSearchIndex
        // rebuilds the map on the next search.
        val searchIndexMap = emptyMap<String, String>()
        // Rated items only, highest first, at most 80, as prepareUpdatedItem keeps them.
        val topByType = byType.mapValues { (_, list) -> list.filter { it.rating != null }.sortedWith(RatingDescendingComparator()).take(80) }

        return PreparedIndexes(
            byType, byCat, byId, recentAll, recentByType = recentByType, topByType = topByType, searchIndexMap
        )
    }

    /**
     * Installs all indexes on the calling thread and invalidates the search and continue-watching
     * caches. It does not touch snapshot or revision, so callers must set those around it.
     */
    internal fun applyIndexes(prepared: PreparedIndexes) {
        typeIndex = prepared.typeIndex
        categoryIndex = prepared.categoryIndex
        idIndex = prepared.idIndex
        recentAll = prepared.recentAll
        recentByType = prepared.recentByType
        topByType = prepared.topByType
        searchIndex = prepared.searchIndex
        searchIndexRevision = -1
        continueCacheRepoRevision = -1
    }

    internal fun searchableText(item: MediaContent): String {
        // The document a query is matched against: title, subtitle and genres, normalized by
        // normalizeArabicSearch, so a query normalized the same way matches by substring.
        return normalizeArabicSearch("${item.title} ${item.subtitle} ${item.genres.joinToString(" ")}")
    }

    /**
     * Cached until the repository, playback or hidden revision changes. Items with a progress
     * fraction from 0.01 to 0.949 inclusive qualify (0.5 does; 0.95 and 0.005 do not). Only
     * catalogue items in idIndex count, channels and hidden items are dropped, and the order comes
     * from ContinueWatchingRecency.
     */
    fun continueWatching(): List<MediaContent> {
        val currentPlaybackRev = PlaybackProgressStore.revision
        val currentHiddenRev = HiddenCategoriesStore.revision
        if (continueCacheRepoRevision == revision && continueCachePlaybackRevision == currentPlaybackRev && continueCacheHiddenRevision == currentHiddenRev) {
            return continueCache.take(25)
        }

        val items = PlaybackProgressStore.all().asSequence()
            .filter { (_, progress) -> progress.fraction in 0.01f..0.949f }
            .mapNotNull { (id, progress) -> idIndex[id]?.let { it to progress } }
            .filter { it.first.type != ContentType.CHANNEL && !HiddenCategoriesStore.isItemHidden(it.first) }
            .sortedWith(ContinueWatchingRecency<PlaybackSnapshot>())
            .map { it.first }
            .toList()

        continueCache = items
        continueCacheRepoRevision = revision
        continueCachePlaybackRevision = currentPlaybackRev
        continueCacheHiddenRevision = currentHiddenRev
        return items.take(25)
    }

    /**
     * Reads the prepared recentAll list. The limit is clamped to 1..80, so 0 gives one item and
     * 200 gives 80, and hidden items are skipped before counting.
     */
    fun recentlyAdded(limit: Int = 40): List<MediaContent> =
        recentAll
            .asSequence()
            .filterNot { it.type == ContentType.CHANNEL }
            .filterNot(ItemHiddenFilter(HiddenCategoriesStore))
            .take(limit.coerceIn(1, 80))
            .toList()

    /**
     * Every server category of the type in snapshot order, including hidden ones, unlike
     * categories().
     */
    fun allServerCategories(type: ContentType): List<ContentCategory> =
        snapshot.categories.filter { it.type == type && it.source == CategorySource.SERVER }
    // Guards the cache files on disk.
    private val storageMutex = Mutex()

    // Episodes are looked up before the catalogue index.
    fun find(id: String): MediaContent? = episodeItems[id] ?: idIndex[id]

    // Normalized search documents by item id, rebuilt once per revision.
    private val searchIndexLock = Any()
    /**
     * Revision the current searchIndex was built for; -1 means it must be rebuilt. It is volatile
     * so the unlocked fast path in currentSearchIndex sees writes made under the lock.
     */
    @Volatile private var searchIndexRevision = -1

    /**
     * Double-checked rebuild: the unlocked check serves the common case, and the recheck under the
     * lock stops two threads from building the same map. The size comparison also rejects a map
     * built for a different content list, such as the empty one prepareIndexes installs.
     */
    private fun currentSearchIndex(localSnapshot: Snapshot, currentRevision: Int): Map<String, String> {
        val existing = searchIndex
        if (searchIndexRevision == currentRevision && existing.size == localSnapshot.content.size) {
            return existing
        }
        synchronized(searchIndexLock) {
            val rechecked = searchIndex
            if (searchIndexRevision == currentRevision && rechecked.size == localSnapshot.content.size) {
                return rechecked
            }
            val rebuilt = localSnapshot.content.associate { item ->
                // Precompute one normalized document per item.
                item.id to searchableText(item)
            }
            searchIndex = rebuilt
            searchIndexRevision = currentRevision
            return rebuilt
        }
    }

    /**
     * Expects a query already normalized with normalizeArabicSearch, and matching is a plain
     * substring test. candidates narrows the search to a given list, and an item whose id is
     * missing from the index never matches.
     */
    internal fun searchNormalized(normalizedQuery: String, candidates: List<MediaContent>? = null): List<MediaContent> {
        if (normalizedQuery.isBlank()) return emptyList()
        val localSnapshot = snapshot
        val localRevision = revision
        val index = currentSearchIndex(localSnapshot, localRevision)
        return (candidates ?: localSnapshot.content).filter { item ->
            !HiddenCategoriesStore.isItemHidden(item) && index[item.id].orEmpty().contains(normalizedQuery)
        }
    }

    /**
     * Normalizes the raw query the same way the documents were normalized, then searches the whole
     * snapshot.
     */
    fun search(query: String): List<MediaContent> =
        searchNormalized(normalizeArabicSearch(query))

    /**
     * The first stream URL of the first item that has one, or a fixed public test stream when no
     * item has any.
     */
    fun sourceTestUrl(): String =
        snapshot.content.firstOrNull { it.streamUrls.isNotEmpty() }?.streamUrls?.first()
            ?: "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"

    /**
     * Returns false instead of throwing on any failure, including an encryption error from the
     * stream chunks. The key order matters: cache_version and stream_chunks come before content so
     * readCacheUnlocked can attach streams while it parses each item.
     */
    private fun writeSnapshotCache(
        context: Context,
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long,
        sourceFingerprint: String
    ): Boolean = runCatching {
        // Stream directly into AtomicFile instead of building one large JSON object in memory.
        val file = cacheFile(context)
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            val writer = output.bufferedWriter(Charsets.UTF_8)
            writer.append('{')
            // Must match CACHE_VERSION.
            writer.append("\"cache_version\":").append("2")
            writer.append(",\"source_fingerprint\":").append(JSONObject.quote(sourceFingerprint))
            writer.append(",\"synced_at\":").append(syncedAtMs.toString())
            writer.append(",\"categories\":[")
            categories.forEachIndexed { index, category ->
                if (index > 0) writer.append(',')
                writer.append(categoryToJson(category).toString())
            }
            writer.append("],\"stream_chunks\":[")
            writeSecureStreamChunks(writer, context, content)
            writer.append("],\"content\":[")
            content.forEachIndexed { index, item ->
                if (index > 0) writer.append(',')
                // Secure streams are written separately in stream_chunks.
                writer.append(contentToJson(context, item, includeSecureStreams = false).toString())
            }
            writer.append("]}")
            writer.flush()
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // Discards the partial file and keeps any previous cache.
            atomic.failWrite(output)
            throw error
        }
    }.isSuccess

    /**
     * Writes the candidate cache under storageMutex while isStillCurrent holds.
     * A write that is no longer current once it finishes is discarded.
     */
    suspend fun saveCandidateCache(
        context: Context,
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long,
        sourceFingerprint: String,
        isStillCurrent: () -> Boolean
    ): Boolean {
        // The whole check, write and recheck sequence holds storageMutex, so no other cache read,
        // write or clear can interleave with it.
        storageMutex.withLock {
            if (!isStillCurrent()) return false
            val saved = withContext(Dispatchers.IO) {
                SaveCandidateCacheWrite(context, categories, content, syncedAtMs, sourceFingerprint)()
            }
            if (!saved) return false
            if (isStillCurrent()) return true
            // After finishWrite the previous file is already replaced, so deleting here leaves no
            // snapshot cache at all rather than the older one.
            withContext(Dispatchers.IO) { SaveCandidateCacheDelete(context)() }
            return false
        }
    }

    /**
     * Synchronous save of the published snapshot, tagged with the current source fingerprint; it
     * does not take storageMutex.
     */
    fun saveCache(context: Context): Boolean {
        val local = snapshot
        return writeSnapshotCache(
            context, local.categories, local.content, local.syncedAtMs, SourceSession.currentFingerprint()
        )
    }


    /**
     * Reads the on-device cache without taking [storageMutex].
     * Returns null when there is no usable cache or reading fails.
     */
    internal fun readCacheUnlocked(
        context: Context,
        expectedSourceFingerprint: String? = null
    ): CacheData? {
        // The return null statements inside runCatching leave the whole function, because
        // runCatching is inline.
        return runCatching {
            // Runs the one-time directory cleanup before the first read.
            migrateLegacySensitiveCachesOnce(context)
            val file = cacheFile(context)
            if (!file.isFile) return null
            val categories = mutableListOf<ContentCategory>()
            val content = mutableListOf<MediaContent>()
            val streams = mutableMapOf<String, List<String>>()
            var syncedAt = 0L
            var fingerprint = ""
            var hasLegacyEagerStreams = false
            var cacheVersion = 1
            JsonReader(AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "cache_version" -> cacheVersion = readIntFlexible(reader, 1)
                        "source_fingerprint" -> fingerprint = readStringFlexible(reader)
                        "synced_at" -> syncedAt = readLongFlexible(reader, 0L)
                        "categories" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                (readJsonValue(reader) as? JSONObject)?.let { categories.add(categoryFromJson(it)) }
                            }
                            reader.endArray()
                        }
                        "content" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                val item = readJsonValue(reader) as? JSONObject ?: continue
                                // A plain streams array marks a legacy file whose URLs sit
                                // unencrypted inside the items.
                                if (item.has("streams")) hasLegacyEagerStreams = true
                                val id = item.optString("id")
                                // Streams for this id must already have been read from
                                // stream_chunks, and a cacheVersion below 2 also allows a per-item
                                // streams_secure field.
                                content.add(contentFromJson(context, item, streams[id], cacheVersion < CACHE_VERSION))
                            }
                            reader.endArray()
                        }
                        "stream_chunks" -> readSecureStreamChunks(context, reader, streams)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            // A file with neither categories nor content counts as no cache.
            if (categories.isEmpty() && content.isEmpty()) return null
            // The check is skipped when either fingerprint is blank, so a file without one is
            // accepted for any source. On a mismatch the file stays on disk.
            if (!expectedSourceFingerprint.isNullOrBlank() &&
                fingerprint.isNotBlank() &&
                fingerprint != expectedSourceFingerprint
            ) return null
            // Caches that still embed "streams" in content entries are rewritten in the current format.
            if (hasLegacyEagerStreams) {
                // Rewrites the cache in the current format with the streams moved into encrypted
                // chunks; if that fails, the plaintext file is deleted and no cache is returned.
                val upgraded = writeSnapshotCache(
                    context = context,
                    categories = categories,
                    content = content,
                    syncedAtMs = syncedAt,
                    sourceFingerprint = fingerprint
                )
                if (!upgraded) {
                    AtomicFile(file).delete()
                    return null
                }
                // Reported as current so upgradeCacheFormatIfNeeded skips a second rewrite.
                cacheVersion = CACHE_VERSION
            }
            CacheData(categories, content, syncedAt, fingerprint, cacheVersion)
        }.getOrNull()
    }

    /**
     * The same read without storageMutex, so it can run while an async save is in progress.
     */
    fun readCache(context: Context, expectedSourceFingerprint: String? = null): CacheData? =
        readCacheUnlocked(context, expectedSourceFingerprint)

    /**
     * Serialized with saves and clears through storageMutex. A null fingerprint becomes empty,
     * which disables the fingerprint check.
     */
    suspend fun readCacheAsync(
        context: Context,
        expectedSourceFingerprint: String? = null
    ): CacheData? = storageMutex.withLock {
        withContext(Dispatchers.IO) { readCacheAsyncIo(context, expectedSourceFingerprint.orEmpty()) }
    }

    /**
     * Rewrites a cache older than version 2. Returns false without writing when the
     * current source no longer matches [expectedSourceFingerprint].
     */
    suspend fun upgradeCacheFormatIfNeeded(
        context: Context,
        cache: CacheData,
        expectedSourceFingerprint: String
    ): Boolean {
        // Version 2 caches need nothing, and the method reports success.
        if (cache.cacheVersion >= CACHE_VERSION) return true
        return storageMutex.withLock {
            // Skips the rewrite and returns false if the active source changed while waiting for
            // the lock, so the file is not overwritten for a source that is no longer in use.
            if (SourceSession.currentFingerprint() != expectedSourceFingerprint) {
                false
            } else {
                withContext(Dispatchers.IO) {
                    upgradeCacheFormat(context, cache, expectedSourceFingerprint)
                }
            }
        }
    }

    /**
     * Publishes synchronously on the calling thread.
     */
    fun applyCache(cache: CacheData) {
        replace(cache.categories, cache.content, cache.syncedAtMs)
    }

    /**
     * Builds the indexes off the main thread and publishes without any currency check.
     */
    suspend fun applyCacheAsync(cache: CacheData) {
        replaceAsync(cache.categories, cache.content, cache.syncedAtMs)
    }

    /**
     * Applies only a cache whose fingerprint matches the current source or is absent, and returns
     * whether one was applied.
     */
    fun loadCache(context: Context): Boolean {
        val cache = readCache(context, SourceSession.currentFingerprint()) ?: return false
        applyCache(cache)
        return true
    }

    /**
     * Drops the episodes and publishes an empty catalogue, which bumps revision and notifies
     * CloudResumeStore like any publish; files are untouched.
     */
    internal fun clearMemoryOnly() {
        clearEpisodeMemory()
        replace(emptyList(), emptyList(), 0L)
    }

    /**
     * Deletes the files first on IO, then clears memory on the main thread, both under
     * storageMutex, so no save can recreate the file in between.
     */
    suspend fun clearCacheAsync(context: Context) {
        storageMutex.withLock {
            withContext(Dispatchers.IO) {
                clearCacheFiles(context)
            }
            withContext(Dispatchers.Main.immediate) {
                clearMemoryOnlyAsync()
            }
        }
    }

    /**
     * Synchronous variant without the mutex. It deletes the snapshot file and the episode
     * directory and ignores any failure of either deletion.
     */
    fun clearCache(context: Context) {
        runCatching { AtomicFile(cacheFile(context)).delete() }
        runCatching { File(context.filesDir, "gold_series_episodes").deleteRecursively() }
        clearMemoryOnly()
    }

    // Drops episode files older than seven days, then trims to 24 files and 32 MiB, oldest first.
    private fun pruneEpisodeDisk(dir: File?) {
        if (dir == null || !dir.isDirectory) return
        val now = System.currentTimeMillis()
        val maxAgeMs = EPISODE_STALE_MAX_MS
        // First pass: every JSON file last modified more than seven days ago is deleted, whatever
        // the totals.
        dir.listFiles()
            ?.filter { it.isFile && it.extension == "json" }
            .orEmpty()
            .filter { now - it.lastModified() > maxAgeMs }
            .forEach { it.delete() }

        // Listed again so the files removed above are not counted.
        val files = dir.listFiles()
            ?.filter { it.isFile && it.extension == "json" }
            .orEmpty()
        val maxFiles = 24
        val maxBytes = 33554432L

        var totalBytes = files.sumOf { file -> file.length() }
        // Deletes in the order PruneEpisodeDiskByModified gives until both limits hold, rechecking
        // the count through exists() at each step. E.g. 30 files of 1 MiB each: six are deleted,
        // leaving 24 files and 24 MiB.
        for (file in files.sortedWith(PruneEpisodeDiskByModified<java.io.File>())) {
            if (files.count { it.exists() } <= maxFiles && totalBytes <= maxBytes) break
            val len = file.length()
            // Bytes are subtracted only for files actually deleted.
            if (file.delete()) totalBytes -= len
        }
    }

    /**
     * Writes a whole string through AtomicFile, so readers see either the old file or the complete
     * new one.
     */
    private fun atomicWrite(file: File, text: String) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            val output = stream.bufferedWriter(Charsets.UTF_8)
            output.write(text)
            output.flush()
            atomic.finishWrite(stream)
        } catch (e: Throwable) {
            atomic.failWrite(stream)
            throw e
        }
    }

    /**
     * Same as atomicWrite, except that block streams the text into the writer.
     */
    private fun writeAtomic(file: File, block: (BufferedWriter) -> Unit) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            val output = stream.bufferedWriter(Charsets.UTF_8)
            block(output)
            output.flush()
            atomic.finishWrite(stream)
        } catch (e: Throwable) {
            atomic.failWrite(stream)
            throw e
        }
    }

    /**
     * Items without streams are skipped entirely, so they get no entry and read back with an empty
     * list. Each chunk is one encrypted JSON object from item id to URL array, written as a quoted
     * string.
     */
    private fun writeSecureStreamChunks(writer: BufferedWriter, context: Context, items: List<MediaContent>) {
        var first = true
        val chunk = ArrayList<MediaContent>(STREAM_CHUNK_SIZE)
        fun flushChunk() {
            if (chunk.isEmpty()) return
            val urlsByContent = JSONObject()
            chunk.forEach { item -> urlsByContent.put(item.id, JSONArray(item.streamUrls)) }
            val encrypted = CacheCrypto.protectResult(context, urlsByContent.toString()).getOrThrow()
            // first tracks whether a comma is needed, so the array stays valid however many chunks
            // are flushed.
            if (!first) writer.append(',')
            writer.append(JSONObject.quote(encrypted))
            first = false
            chunk.clear()
        }
        for (item in items) {
            if (item.streamUrls.isEmpty()) continue
            chunk += item
            if (chunk.size >= STREAM_CHUNK_SIZE) flushChunk()
        }
        // Flushes the remainder; when no item has streams, nothing is written and the array stays
        // empty.
        flushChunk()
    }

    /**
     * Fills streams from each encrypted chunk, and a later chunk overwrites an id seen earlier. A
     * non-array value is skipped, while a decryption failure throws and fails the caller's whole
     * read.
     */
    private fun readSecureStreamChunks(context: Context, reader: JsonReader, streams: MutableMap<String, List<String>>) {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue()
            return
        }
        reader.beginArray()
        while (reader.hasNext()) {
            val encrypted = readStringFlexible(reader)
            // Blank entries are ignored.
            if (encrypted.isNotBlank()) {
                val payload = JSONObject(CacheCrypto.revealResult(context, encrypted).getOrThrow())
                val names = payload.keys()
                while (names.hasNext()) {
                    val contentId = names.next()
                    streams[contentId] = toStringList(payload.optJSONArray(contentId))
                }
            }
        }
        reader.endArray()
    }

    /**
     * Reads any scalar as text, e.g. 2 gives "2" and true gives "true". Null and nested values
     * give an empty string, and nested values are skipped.
     */
    private fun readStringFlexible(reader: JsonReader): String =
        when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> { reader.nextNull(); "" }
            else -> { reader.skipValue(); "" }
        }

    /**
     * Non-numeric text falls back to the default, e.g. "abc" gives 0.
     */
    private fun readLongFlexible(reader: JsonReader, default: Long = 0L): Long =
        readStringFlexible(reader).toLongOrNull() ?: default

    private fun readIntFlexible(reader: JsonReader, default: Int = 0): Int =
        readStringFlexible(reader).toIntOrNull() ?: default

    /**
     * Rebuilds the next value as org.json objects so contentFromJson can parse one element at a
     * time from the stream. Numbers become Long when integral, else Double, else the raw text;
     * e.g. 12 gives 12L and 1.5 gives 1.5.
     */
    private fun readJsonValue(reader: JsonReader): Any? =
        when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER ->
                reader.nextString().let { raw ->
                    raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: raw
                }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // JSONObject.NULL keeps the key in place, whereas putting a plain null into a
            // JSONObject removes the key.
            JsonToken.NULL -> { reader.nextNull(); JSONObject.NULL }
            JsonToken.BEGIN_OBJECT -> JSONObject().apply {
                reader.beginObject()
                while (reader.hasNext()) put(reader.nextName(), readJsonValue(reader) ?: JSONObject.NULL)
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().apply {
                reader.beginArray()
                while (reader.hasNext()) put(readJsonValue(reader) ?: JSONObject.NULL)
                reader.endArray()
            }
            else -> { reader.skipValue(); null }
        }

    /**
     * Runs until its preference flag is set. It deletes the episode and metadata cache
     * directories, then records the flag with commit so it is saved before the read continues.
     * Delete failures are ignored and the flag is still set.
     */
    private fun migrateLegacySensitiveCachesOnce(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("gold_cache_migration", Context.MODE_PRIVATE)
        if (prefs.getBoolean("beta17_5_stream_crypto", false)) return
        runCatching { File(context.filesDir, "gold_series_episodes").deleteRecursively() }
        runCatching { File(context.filesDir, "gold_movie_metadata").deleteRecursively() }
        prefs.edit().putBoolean("beta17_5_stream_crypto", true).commit()
    }

    /**
     * True only for an existing non-empty file; any error gives false.
     */
    fun hasSnapshotCacheFile(context: Context): Boolean =
        runCatching { cacheFile(context).let { it.isFile && it.length() > 0L } }.getOrDefault(false)

    /**
     * Fixed snapshot cache path, used by every snapshot read, write and delete above.
     */
    fun cacheFile(context: Context): File = File(context.filesDir, "gold_source_cache_v1.json")

    /**
     * One file per series in the scope's subdirectory, named by the first 32 hex characters of the
     * id's SHA-256 digest.
     */
    private fun episodeCacheFile(context: Context, seriesId: String, sourceScope: String = SourceScope.current()): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(seriesId.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        return File(File(File(context.filesDir, "gold_series_episodes"), sourceScope), "$digest.json")
    }

    /**
     * Publish step for replaceAsync, which runs it on the main thread; it sets snapshot, indexes
     * and revision in the same order as replace.
     */
    private suspend fun publishCatalog(
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long,
        prepared: ContentRepository.PreparedIndexes,
    ) {
        ContentRepository.snapshot = ContentRepository.Snapshot(categories, content, syncedAtMs)
        ContentRepository.applyIndexes(prepared)
        ContentRepository.revision++
        CloudResumeStore.onCatalogPublished()
    }

    /**
     * Checks isStillCurrent in the same call as the swap, with no suspension between the check and
     * the publish.
     */
    private suspend fun publishCatalogIfCurrent(
        isStillCurrent: () -> Boolean,
        categories: List<ContentCategory>,
        content: List<MediaContent>,
        syncedAtMs: Long,
        prepared: ContentRepository.PreparedIndexes,
    ): Boolean {
        if (!isStillCurrent()) return false
        ContentRepository.snapshot = ContentRepository.Snapshot(categories, content, syncedAtMs)
        ContentRepository.applyIndexes(prepared)
        ContentRepository.revision++
        CloudResumeStore.onCatalogPublished()
        return true
    }

    /**
     * Forwards to prepareIndexes; replaceAsync runs it inside withContext(Dispatchers.Default).
     */
    private suspend fun prepareIndexesForReplace(content: List<MediaContent>): ContentRepository.PreparedIndexes =
        ContentRepository.prepareIndexes(content)

    private suspend fun prepareIndexesForGuardedReplace(
        content: List<MediaContent>,
    ): ContentRepository.PreparedIndexes = ContentRepository.prepareIndexes(content)

    /**
     * Swaps in replacements by id in one pass over the content, ignoring ids that are not in it.
     * Null is returned when nothing matched, so no rebuild happens for an empty change.
     */
    internal fun ContentRepository.prepareItemsUpdate(
        baseSnapshot: Snapshot,
        byId: Map<String, MediaContent>,
    ): Pair<Snapshot, PreparedIndexes>? {
        var changed = false
        val next = baseSnapshot.content.map { item ->
            byId[item.id]?.also { changed = true } ?: item
        }
        return if (!changed) null else Pair(baseSnapshot.copy(content = next), prepareIndexes(next))
    }

    /** Apply the prepared update only when it is still current and the revision has not moved. */
    internal fun ContentRepository.applyPreparedUpdate(
        isStillCurrent: () -> Boolean,
        baseRevision: Int,
        prepared: Pair<Snapshot, PreparedIndexes>,
    ) {
        // Both checks run right before the swap. A changed revision means another publish or
        // update landed while this one was being prepared, and applying this result would
        // overwrite it.
        if (!isStillCurrent() || revision != baseRevision) return
        snapshot = prepared.first
        applyIndexes(prepared.second)
        revision += 1
    }

    /** Fast single-item update that patches the existing indexes when the item's placement is unchanged. */
    internal fun ContentRepository.prepareUpdatedItem(
        baseSnapshot: Snapshot,
        updated: MediaContent,
        baseTypeIndex: Map<ContentType, List<MediaContent>>,
        baseCategoryIndex: Map<Pair<ContentType, String>, List<MediaContent>>,
        baseRecentByType: Map<ContentType, List<MediaContent>>,
        baseTopByType: Map<ContentType, List<MediaContent>>,
        baseIdIndex: Map<String, MediaContent>,
        baseRecentAll: List<MediaContent>,
        baseSearchIndex: Map<String, String>,
        baseRevision: Int,
    ): PreparedItemUpdate? {
        // Null tells updateItemAsync that the item lives outside the snapshot.
        val index = baseSnapshot.content.indexOfFirst { it.id == updated.id }
        if (index < 0) return null
        val previous = baseSnapshot.content[index]
        val nextContent = baseSnapshot.content.toMutableList().also { it[index] = updated }

        // These fields decide which type list, category lists and recency lists hold the item and
        // in what order, so a change to any of them needs a full rebuild.
        val fullIndexNeeded = previous.type != updated.type ||
            previous.serverCategoryId != updated.serverCategoryId ||
            previous.goldCategoryIds != updated.goldCategoryIds ||
            previous.addedAtEpochSeconds != updated.addedAtEpochSeconds
        val indices = if (fullIndexNeeded) {
            prepareIndexes(nextContent)
        } else {
            // Otherwise the item keeps its place, and each affected list is patched by replacing
            // the entry with the same id.
            val typeValues = baseTypeIndex[previous.type].orEmpty()
                .map { if (it.id == updated.id) updated else it }
            val categoryIndex = baseCategoryIndex.toMutableMap()
            // The keys are the item's old categories, with series_parent links excluded as in
            // prepareIndexes.
            buildSet {
                if (previous.serverCategoryId.isNotBlank()) add(previous.type to previous.serverCategoryId)
                previous.goldCategoryIds
                    .filterNot { it.startsWith("series_parent:") }
                    .forEach { add(previous.type to it) }
            }.forEach { key ->
                val oldList = baseCategoryIndex[key].orEmpty()
                if (oldList.any { it.id == updated.id }) {
                    categoryIndex[key] = oldList.map { if (it.id == updated.id) updated else it }
                }
            }
            val byType = baseTypeIndex.toMutableMap().also { it[previous.type] = typeValues }
            val recentByType = baseRecentByType.toMutableMap().also { map ->
                val old = map[previous.type].orEmpty()
                if (old.any { it.id == updated.id }) {
                    map[previous.type] = old.map { if (it.id == updated.id) updated else it }
                }
            }
            // Ratings may have changed, so the top list for the type is recomputed from the
            // patched type list, with the same limit of 80 as prepareIndexes.
            val topByType = baseTopByType.toMutableMap().also { map ->
                map[previous.type] = typeValues
                    .asSequence()
                    .filter { it.rating != null }
                    .sortedByDescending { it.rating }
                    .take(80)
                    .toList()
            }
            val idIndex = baseIdIndex.toMutableMap().also { it[updated.id] = updated }
            val recentAll = if (baseRecentAll.any { it.id == updated.id }) {
                baseRecentAll.map { if (it.id == updated.id) updated else it }
            } else baseRecentAll
            PreparedIndexes(
                typeIndex = byType,
                categoryIndex = categoryIndex,
                idIndex = idIndex,
                recentAll = recentAll,
                recentByType = recentByType,
                topByType = topByType,
                searchIndex = baseSearchIndex.toMutableMap().also { it[updated.id] = searchableText(updated) },
            )
        }
        return PreparedItemUpdate(
            baseRevision = baseRevision,
            snapshot = baseSnapshot.copy(content = nextContent),
            indexes = indices,
        )
    }

    /**
     * Applies a PreparedItemUpdate on the main thread when the caller's check passes and the
     * revision is unchanged.
     */
    private class ApplyPreparedItemUpdate(
        private val isStillCurrent: () -> Boolean,
        private val prepared: ContentRepository.PreparedItemUpdate
    ) {
        fun run() {
            // Only apply when nothing else changed the repository since the update was prepared.
            if (!isStillCurrent() || ContentRepository.revision != prepared.baseRevision) return
            ContentRepository.snapshot = prepared.snapshot
            ContentRepository.applyIndexes(prepared.indexes)
            ContentRepository.revision += 1
        }
    }

    /**
     * Stores an item that is not in the snapshot into episodeItems when the caller's check passes;
     * it does not compare revisions.
     */
    private class UpdateItemIfCurrent(
        private val isStillCurrent: () -> Boolean,
        private val updated: MediaContent
    ) {
        fun run() {
            if (!isStillCurrent()) return
            ContentRepository.episodeItems[updated.id] = updated
            ContentRepository.revision += 1
        }
    }

    private suspend fun readCacheAsyncIo(
        context: Context,
        expectedSourceFingerprint: String,
    ): ContentRepository.CacheData? = ContentRepository.readCacheUnlocked(context, expectedSourceFingerprint)

    /** Rewrite the snapshot cache in the current format. */
    internal fun ContentRepository.upgradeCacheFormat(
        context: Context,
        cache: CacheData,
        expectedSourceFingerprint: String,
    ): Boolean =
        writeSnapshotCache(
            context,
            cache.categories,
            cache.content,
            cache.syncedAtMs,
            expectedSourceFingerprint,
        )

    /**
     * Bundles the arguments for a snapshot write so saveCandidateCache can run it on
     * Dispatchers.IO; it returns writeSnapshotCache's success flag.
     */
    private class SaveCandidateCacheWrite(
        private val context: Context,
        private val categories: List<ContentCategory>,
        private val content: List<MediaContent>,
        private val syncedAtMs: Long,
        private val sourceFingerprint: String
    ) {
        operator fun invoke(): Boolean =
            ContentRepository.writeSnapshotCache(context, categories, content, syncedAtMs, sourceFingerprint)
    }

    /**
     * Deletes the snapshot cache file; saveCandidateCache does not inspect the Result.
     */
    private class SaveCandidateCacheDelete(
        private val context: Context
    ) {
        operator fun invoke(): Result<Unit> = runCatching {
            AtomicFile(ContentRepository.cacheFile(context)).delete()
        }
    }

    /**
     * Removes the snapshot file and both cache directories. Only the last deletion's outcome is
     * returned, and earlier failures are ignored.
     */
    private suspend fun clearCacheFiles(context: Context): Result<Boolean> {
        runCatching { AtomicFile(ContentRepository.cacheFile(context)).delete() }
        runCatching { File(context.filesDir, "gold_series_episodes").deleteRecursively() }
        return runCatching { File(context.filesDir, "gold_movie_metadata").deleteRecursively() }
    }

    private suspend fun clearMemoryOnlyAsync() {
        ContentRepository.clearMemoryOnly()
    }
}

/**
 * Oldest first by addedAtEpochSeconds; because of the unchecked cast it may only be used with
 * MediaContent.
 */
private class TopRecentAscendingComparator<T>
    : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as MediaContent).addedAtEpochSeconds, (b as MediaContent).addedAtEpochSeconds)
}

/**
 * Newest first; used inside TopRecentThenByDescendingComparator for the final heap order.
 */
private class TopRecentDescendingComparator<T>
    : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as MediaContent).addedAtEpochSeconds, (a as MediaContent).addedAtEpochSeconds)
}

/**
 * Newest first with no tie-breaker; used for lists small enough to skip the heap.
 */
private class TopRecentSortedDescendingComparator<T>
    : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as MediaContent).addedAtEpochSeconds, (a as MediaContent).addedAtEpochSeconds)
}

/**
 * Falls back to ascending id when previous ties, which gives the heap a total order.
 */
private class TopRecentThenByComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as MediaContent).id, (b as MediaContent).id)
    }
}

/**
 * Falls back to descending id when previous ties; e.g. two items added in the same second with ids
 * "a" and "b" come out "b" first.
 */
private class TopRecentThenByDescendingComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as MediaContent).id, (a as MediaContent).id)
    }
}

/** Orders by rating, highest first; a missing rating counts as 0.0. */
private class RatingDescendingComparator<T> : Comparator<T> {
    /**
     * prepareIndexes filters the list to rated items first, so the 0.0 fallback is not reached
     * there.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as MediaContent).rating ?: 0.0, (a as MediaContent).rating ?: 0.0)
}

/**
 * Returns true for hidden items, so recentlyAdded passes it to filterNot to drop them.
 */
private class ItemHiddenFilter(private val store: HiddenCategoriesStore) : (MediaContent) -> Boolean {
    override fun invoke(item: MediaContent): Boolean = store.isItemHidden(item)
}
