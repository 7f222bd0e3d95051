package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedWriter
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ContentRepository {
    private val storageMutex = Mutex()

    suspend fun clearCacheAsync(context: Context) {
        // clearCache does not take this lock itself, so only calls made through here are
        // serialized with other holders of storageMutex.
        storageMutex.withLock {
            withContext(Dispatchers.IO) {
                clearCache(context)
            }
            withContext(Dispatchers.Main.immediate) {
                Unit
            }
        }
    }

    fun clearCache(context: Context) {
        runCatching { AtomicFile(cacheFile(context)).delete() }
        runCatching { File(context.filesDir, "gold_series_episodes").deleteRecursively() }
        // Memory is cleared even if a delete above failed, because runCatching swallows those
        // errors.
        clearMemoryOnly()
    }

    // Drops episode files older than seven days, then trims to 24 files and 32 MiB, oldest first.
    private fun pruneEpisodeDisk(dir: File?) {
        if (dir == null || !dir.isDirectory) return
        val now = System.currentTimeMillis()
        val maxAgeMs = 604800000L
        dir.listFiles()
            ?.filter { it.isFile && it.extension == "json" }
            .orEmpty()
            .filter { now - it.lastModified() > maxAgeMs }
            .forEach { it.delete() }

        // The files are listed again so that files removed by the age pass are left out of the
        // size and count totals.
        val files = dir.listFiles()
            ?.filter { it.isFile && it.extension == "json" }
            .orEmpty()
        val maxFiles = 24
        val maxBytes = 33554432L

        var totalBytes = files.sumOf { file -> file.length() }
        for (file in files.sortedBy { it.lastModified() }) {
            // The count is taken again each pass because deleted files no longer exist. With 30
            // files of 1 MiB each, the 6 oldest are removed.
            if (files.count { it.exists() } <= maxFiles && totalBytes <= maxBytes) break
            val len = file.length()
            // If a delete fails, its bytes stay in the total and the loop moves on to the next
            // oldest file.
            if (file.delete()) totalBytes -= len
        }
    }

    private fun atomicWrite(file: File, text: String) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            val output = stream.bufferedWriter(Charsets.UTF_8)
            output.write(text)
            output.flush()
            // On any failure, failWrite throws away the partial file, so the last finished content
            // stays readable.
            atomic.finishWrite(stream)
        } catch (e: Throwable) {
            atomic.failWrite(stream)
            throw e
        }
    }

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
     * This writes only comma-separated quoted strings, and the caller supplies the array brackets.
     * With 600 items that have URLs, it writes 3 strings holding 256, 256 and 88 items.
     */
    private fun writeSecureStreamChunks(writer: BufferedWriter, context: Context, items: List<MediaContent>) {
        var first = true
        val chunk = ArrayList<MediaContent>(256)
        fun flushChunk() {
            if (chunk.isEmpty()) return
            val urlsByContent = JSONObject()
            chunk.forEach { item -> urlsByContent.put(item.id, JSONArray(item.streamUrls)) }
            // A failed encryption throws, which makes writeAtomic abandon the whole file.
            val encrypted = CacheCrypto.protectResult(context, urlsByContent.toString()).getOrThrow()
            if (!first) writer.append(',')
            writer.append(JSONObject.quote(encrypted))
            first = false
            chunk.clear()
        }
        for (item in items) {
            if (item.streamUrls.isEmpty()) continue
            chunk += item
            if (chunk.size >= 256) flushChunk()
        }
        flushChunk()
    }

    private fun readSecureStreamChunks(context: Context, reader: JsonReader, streams: MutableMap<String, List<String>>) {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue()
            return
        }
        reader.beginArray()
        while (reader.hasNext()) {
            val encrypted = readStringFlexible(reader)
            if (encrypted.isNotBlank()) {
                val payload = JSONObject(CacheCrypto.revealResult(context, encrypted).getOrThrow())
                val names = payload.keys()
                while (names.hasNext()) {
                    val contentId = names.next()
                    // If an id appears in more than one chunk, the later chunk wins.
                    streams[contentId] = toStringList(payload.optJSONArray(contentId))
                }
            }
        }
        reader.endArray()
    }

    private fun readStringFlexible(reader: JsonReader): String =
        when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            // Null and container values come back as "", so callers cannot tell them apart from an
            // empty string.
            JsonToken.NULL -> { reader.nextNull(); "" }
            else -> { reader.skipValue(); "" }
        }

    private fun readLongFlexible(reader: JsonReader, default: Long = 0L): Long =
        readStringFlexible(reader).toLongOrNull() ?: default

    private fun readIntFlexible(reader: JsonReader, default: Int = 0): Int =
        readStringFlexible(reader).toIntOrNull() ?: default

    private fun readJsonValue(reader: JsonReader): Any? =
        when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER ->
                reader.nextString().let { raw ->
                    raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: raw
                }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> { reader.nextNull(); JSONObject.NULL }
            JsonToken.BEGIN_OBJECT -> JSONObject().apply {
                reader.beginObject()
                // Null becomes JSONObject.NULL because org.json put with a null value removes the
                // key instead of storing it.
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

    private fun migrateLegacySensitiveCachesOnce(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("gold_cache_migration", Context.MODE_PRIVATE)
        if (prefs.getBoolean("beta17_5_stream_crypto", false)) return
        runCatching { File(context.filesDir, "gold_series_episodes").deleteRecursively() }
        runCatching { File(context.filesDir, "gold_movie_metadata").deleteRecursively() }
        // The flag is set even when the deletes failed, so this runs once per install.
        prefs.edit().putBoolean("beta17_5_stream_crypto", true).commit()
    }

    fun hasSnapshotCacheFile(context: Context): Boolean =
        runCatching { cacheFile(context).let { it.isFile && it.length() > 0L } }.getOrDefault(false)

    fun cacheFile(context: Context): File = File(context.filesDir, "gold_source_cache_v1.json")

    private fun episodeCacheFile(context: Context, seriesId: String, sourceScope: String = SourceScope.current()): File {
        // The 32 hex characters keep 128 bits of the hash, which gives any id a fixed-length file
        // name.
        val digest = MessageDigest.getInstance("SHA-256").digest(seriesId.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        return File(File(File(context.filesDir, "gold_series_episodes"), sourceScope), "$digest.json")
    }

}
