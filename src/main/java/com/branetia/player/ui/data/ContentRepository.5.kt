package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile
import com.branetia.player.ui.util.normalizeArabicSearch
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object ContentRepository {
    // Guards the cache files on disk.
    private val storageMutex = Mutex()

    private var idIndex: Map<String, MediaContent> = emptyMap()

    // Episodes are looked up before the catalogue index.
    internal val episodeItems = ConcurrentHashMap<String, MediaContent>()

    fun find(id: String): MediaContent? = episodeItems[id] ?: idIndex[id]

    // Normalized search documents by item id, rebuilt once per revision.
    private val searchIndexLock = Any()
    @Volatile private var searchIndex: Map<String, String> = emptyMap()
    @Volatile private var searchIndexRevision = -1

    private fun currentSearchIndex(localSnapshot: Snapshot, currentRevision: Int): Map<String, String> {
        val existing = searchIndex
        // Checks without the lock first. The size check also forces a rebuild when the revision is
        // unchanged but the snapshot's item count differs from the cached index.
        if (searchIndexRevision == currentRevision && existing.size == localSnapshot.content.size) {
            return existing
        }
        synchronized(searchIndexLock) {
            val rechecked = searchIndex
            // Re-checks under the lock so concurrent callers rebuild only once.
            if (searchIndexRevision == currentRevision && rechecked.size == localSnapshot.content.size) {
                return rechecked
            }
            val rebuilt = localSnapshot.content.associate { item ->
                // Precompute one normalized document per item.
                item.id to searchableText(item)
            }
            // The index is published before its revision number.
            searchIndex = rebuilt
            searchIndexRevision = currentRevision
            return rebuilt
        }
    }

    internal fun searchNormalized(normalizedQuery: String, candidates: List<MediaContent>? = null): List<MediaContent> {
        // Every document contains the empty string, so a blank query would match everything
        // without this check.
        if (normalizedQuery.isBlank()) return emptyList()
        // Snapshot and revision are read once so the index and the filtered list come from the
        // same values.
        val localSnapshot = snapshot
        val localRevision = revision
        val index = currentSearchIndex(localSnapshot, localRevision)
        // Matching always uses the index built from the whole snapshot, so a candidate whose id is
        // not in it gets an empty document and never matches a non-blank query.
        return (candidates ?: localSnapshot.content).filter { item ->
            !HiddenCategoriesStore.isItemHidden(item) && index[item.id].orEmpty().contains(normalizedQuery)
        }
    }

    fun search(query: String): List<MediaContent> =
        searchNormalized(query.normalizeArabicSearch())

    fun sourceTestUrl(): String =
        snapshot.content.firstOrNull { it.streamUrls.isNotEmpty() }?.streamUrls?.first()
            ?: "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"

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
            // Pushes buffered bytes into the stream before AtomicFile commits it.
            writer.flush()
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // Leaves any previously committed file in place. The rethrow makes runCatching report
            // false.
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
        storageMutex.withLock {
            // Skips the write entirely if it is already stale.
            if (!isStillCurrent()) return false
            val saved = withContext(Dispatchers.IO) {
                writeCandidateCache(context, categories, content, syncedAtMs, sourceFingerprint)
            }
            if (!saved) return false
            // Staleness is checked again after the write, since it can change while writing.
            if (isStillCurrent()) return true
            withContext(Dispatchers.IO) { discardCandidateCache(context) }
            return false
        }
    }

    fun saveCache(context: Context): Boolean {
        val local = snapshot
        return writeSnapshotCache(
            context, local.categories, local.content, local.syncedAtMs, SourceSession.currentFingerprint()
        )
    }

}
