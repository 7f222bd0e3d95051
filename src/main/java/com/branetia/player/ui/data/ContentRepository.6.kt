package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile
import android.util.JsonReader
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ContentRepository {

    private val storageMutex = Mutex()

    /**
     * Reads the on-device cache without taking [storageMutex].
     * Returns null when there is no usable cache or reading fails.
     */
    internal fun readCacheUnlocked(
        context: Context,
        expectedSourceFingerprint: String? = null
    ): CacheData? {
        // runCatching is inline, so the early returns exit readCacheUnlocked directly. Any
        // exception from migration, parsing or the upgrade yields null.
        return runCatching {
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
                                if (item.has("streams")) hasLegacyEagerStreams = true
                                val id = item.optString("id")
                                // The streams lookup happens while each entry is parsed, so
                                // streams attach only if "stream_chunks" came earlier in the file.
                                // Likewise the cacheVersion < 2 flag relies on "cache_version"
                                // appearing before "content"; otherwise the default of 1 applies.
                                content.add(contentFromJson(context, item, streams[id], cacheVersion < 2))
                            }
                            reader.endArray()
                        }
                        "stream_chunks" -> readSecureStreamChunks(context, reader, streams)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            // A cache holding neither categories nor content counts as no cache.
            if (categories.isEmpty() && content.isEmpty()) return null
            // A mismatch rejects the cache only when both fingerprints are non-blank. A cache
            // without a stored fingerprint is accepted for any source.
            if (!expectedSourceFingerprint.isNullOrBlank() &&
                fingerprint.isNotBlank() &&
                fingerprint != expectedSourceFingerprint
            ) return null
            // Caches that still embed "streams" in content entries are rewritten in the current format.
            if (hasLegacyEagerStreams) {
                val upgraded = writeSnapshotCache(
                    context = context,
                    categories = categories,
                    content = content,
                    syncedAtMs = syncedAt,
                    sourceFingerprint = fingerprint
                )
                // If the rewrite fails, the legacy file is deleted so it is not parsed and
                // upgraded again on every read.
                if (!upgraded) {
                    AtomicFile(file).delete()
                    return null
                }
                cacheVersion = 2
            }
            CacheData(categories, content, syncedAt, fingerprint, cacheVersion)
        }.getOrNull()
    }

    /**
     * This runs on the caller's thread without taking storageMutex.
     */
    fun readCache(context: Context, expectedSourceFingerprint: String? = null): CacheData? =
        readCacheUnlocked(context, expectedSourceFingerprint)

    suspend fun readCacheAsync(
        context: Context,
        expectedSourceFingerprint: String? = null
    ): CacheData? = storageMutex.withLock {
        withContext(Dispatchers.IO) { readCacheUnlocked(context, expectedSourceFingerprint) }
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
        // Version 2 or newer needs no rewrite, so the lock is not taken.
        if (cache.cacheVersion >= 2) return true
        return storageMutex.withLock {
            // The fingerprint is checked again under the lock. If the source changed after the
            // cache was read, the write is skipped rather than storing data for a different
            // source.
            if (SourceSession.currentFingerprint() != expectedSourceFingerprint) {
                false
            } else {
                withContext(Dispatchers.IO) {
                    writeSnapshotCache(
                        context = context,
                        categories = cache.categories,
                        content = cache.content,
                        syncedAtMs = cache.syncedAtMs,
                        sourceFingerprint = expectedSourceFingerprint
                    )
                }
            }
        }
    }

    fun applyCache(cache: CacheData) {
        replace(cache.categories, cache.content, cache.syncedAtMs)
    }

    suspend fun applyCacheAsync(cache: CacheData) {
        replaceAsync(cache.categories, cache.content, cache.syncedAtMs)
    }

    fun loadCache(context: Context): Boolean {
        val cache = readCache(context, SourceSession.currentFingerprint()) ?: return false
        applyCache(cache)
        return true
    }

    internal fun clearMemoryOnly() {
        clearEpisodeMemory()
        replace(emptyList(), emptyList(), 0L)
    }
}
