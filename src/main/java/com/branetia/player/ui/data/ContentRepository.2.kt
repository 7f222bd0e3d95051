package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile
import android.util.JsonReader
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import org.json.JSONObject

object ContentRepository {
    fun readEpisodesCacheData(
        context: Context,
        seriesId: String,
        freshAgeMs: Long,
        staleMaxAgeMs: Long
    ): EpisodeCacheData? {
        // Any read or parse failure yields null and leaves the file in place; only mismatched or
        // expired caches are deleted.
        return runCatching {
            val file = episodeCacheFile(context, seriesId)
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
                                    // Non-object entries are skipped. Streams resolve only if
                                    // "stream_chunks" came before "episodes" in the file, which is
                                    // the order saveEpisodesCache writes.
                                    val item = readJsonValue(reader) as? JSONObject ?: continue
                                    val itemId = item.optString("id")
                                    val resolvedStreams = streamsByEpisode[itemId]
                                    items += contentFromJson(
                                        context,
                                        item,
                                        resolvedStreams = resolvedStreams,
                                        decryptSecureStreams = cacheVersion < 2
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
                AtomicFile(file).delete()
                return@runCatching null
            }
            if (sourceScope.isNotBlank() && sourceScope != SourceScope.current()) {
                AtomicFile(file).delete()
                return@runCatching null
            }
            // A missing timestamp or empty list is a miss, but the file is kept.
            if (savedAt <= 0L || items.isEmpty()) return@runCatching null
            // A save time in the future counts as age 0, so it is treated as fresh.
            val ageMs = (System.currentTimeMillis() - savedAt).coerceAtLeast(0L)
            // Between the two limits the data is still returned, marked not fresh. Example: fresh
            // 1 h, stale 12 h, age 3 h gives fresh = false.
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

    fun readEpisodesCache(
        context: Context,
        seriesId: String,
        maxAgeMs: Long = 43_200_000L
    ): List<MediaContent> {
        // With equal limits, any returned cache is fresh. The default 43,200,000 ms is 12 h.
        return readEpisodesCacheData(
            context,
            seriesId,
            freshAgeMs = maxAgeMs,
            staleMaxAgeMs = maxAgeMs
        )?.items.orEmpty()
    }

    fun readEpisodeIdsCache(
        context: Context,
        seriesId: String
    ): Set<String> {
        // Unlike the full read, there is no age check and mismatched files are not deleted.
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

    fun saveEpisodesCache(
        context: Context,
        seriesId: String,
        items: List<MediaContent>,
        sourceScope: String = SourceScope.current()
    ) {
        // An empty list is never written, since the reader would treat it as a miss anyway.
        if (items.isEmpty()) return
        runCatching {
            val file = episodeCacheFile(context, seriesId, sourceScope)
            file.parentFile?.mkdirs()
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192).let { writer ->
                    writer.append('{')
                    // The field order matters: the streaming reader needs the version and stream
                    // chunks before the episodes.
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
                        writer.append(contentToJson(context, item, includeSecureStreams = false).toString())
                    }
                    writer.append("]}")
                    // Buffered text must reach the stream before finishWrite commits it.
                    writer.flush()
                }
                atomic.finishWrite(output)
            } catch (error: Throwable) {
                // This discards the partial file and keeps the previous one. The rethrow is
                // swallowed by runCatching, so pruning is skipped.
                atomic.failWrite(output)
                throw error
            }
            pruneEpisodeDisk(file.parentFile)
        }
    }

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
            // Both ids must match exactly here; a blank stored value is a miss.
            if (obj.optString("media_id") != mediaId) return@runCatching null
            if (obj.optString("source_scope") != sourceScope) return@runCatching null
            obj.optJSONObject("item")?.let { contentFromJson(context, it) }
        }.getOrNull()
    }

    fun externalMovieArtworkNeedsRepair(
        context: Context,
        mediaId: String,
        language: String? = null,
        sourceScope: String = SourceScope.current()
    ): Boolean {
        return runCatching {
            val file = movieMetadataFile(context, mediaId, "external", language, sourceScope)
            // A missing or unreadable file counts as needing repair.
            if (!file.isFile) return@runCatching true
            val raw = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            !JSONObject(raw).optBoolean("artwork_checked", false)
        }.getOrDefault(true)
    }

    fun externalMetadataCacheIsGoldAuthoritative(
        context: Context,
        mediaId: String,
        language: String? = null,
        sourceScope: String = SourceScope.current()
    ): Boolean {
        return runCatching {
            val file = movieMetadataFile(context, mediaId, "external", language, sourceScope)
            // A missing or unreadable file is never treated as authoritative.
            if (!file.isFile) return@runCatching false
            val raw = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            JSONObject(raw).optBoolean("gold_authoritative", false)
        }.getOrDefault(false)
    }
}
