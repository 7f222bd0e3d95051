package com.branetia.player.ui.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONException
import org.json.JSONObject

// This file holds part of the SourceSyncManager class: the movie detail merge, the M3U sync
// step, the validation and merge of refreshed catalogs, stable ids, M3U type detection,
// stream URL building and filtered JSON streaming.
// It uses these members declared in the other parts:
//   fun readJsonValue(reader: JsonReader): Any?
//   suspend fun httpObject(url: String, timeoutMs: Int, attempts: Int): JSONObject
//   fun q(value: String): String
//   fun path(value: String): String
//   fun parseRating(value: String): Double?
//   fun splitGenres(value: String): List<String>
//   fun parseYear(value: String): Int?
//   fun durationMinutes(value: String): Int?
//   fun youtubeUrl(value: String): String
//   fun backdropFromInfo(info: JSONObject): String
//   fun parseCast(value: String): List<CastMember>
//   fun firstNonBlank(vararg values: String): String
//   class BuildResult(categories: List<ContentCategory>, items: List<MediaContent>, summary: SyncSummary)
//   class SyncSummary(...)
class SourceSyncManager {

    suspend fun fetchProviderMovieDetails(
        item: MediaContent,
        credentials: XtreamCredentials
    ): MediaContent {
        val streamId = item.id.removePrefix("").also {
            require(it != item.id) { "Not an Xtream movie" }
        }
        val url = credentials.playerApi("get_vod_info") + "" + q(streamId)
        val root = httpObject(url, timeoutMs = 7_000, attempts = 2)
        val info = root.optJSONObject("info") ?: JSONObject()
        val sourceMovieData = root.optJSONObject("movie_data") ?: JSONObject()
        val providerRating = parseRating(
            firstNonBlank(info.optString("rating"), sourceMovieData.optString("rating"))
        )
        return item.copy(
            overview = firstNonBlank(info.optString("plot"), info.optString("description"), item.overview),
            rating = providerRating ?: item.rating,
            ratingSource = if (providerRating != null) "Source" else item.ratingSource,
            ageRating = firstNonBlank(
                info.optString("age"),
                info.optString("mpaa_rating"),
                item.ageRating
            ),
            genres = splitGenres(
                firstNonBlank(info.optString("genre"), item.genres.joinToString(","))
            ),
            year = parseYear(
                firstNonBlank(info.optString("releasedate"), info.optString("releaseDate"))
            ) ?: item.year,
            durationMinutes = durationMinutes(
                firstNonBlank(info.optString("duration_secs"), info.optString("duration"))
            ) ?: item.durationMinutes,
            trailerUrl = youtubeUrl(
                firstNonBlank(info.optString("youtube_trailer"), item.trailerUrl.orEmpty())
            ),
            cast = parseCast(info.optString("cast")).ifEmpty { item.cast },
            posterUrl = item.posterUrl,
            backdropUrl = firstNonBlank(
                backdropFromInfo(info),
                item.backdropUrl.orEmpty()
            ).ifBlank { null }
        )
    }

    suspend fun syncM3u(
        source: SourceConfig,
        report: suspend (Int, String) -> Unit,
        refreshScope: ContentRefreshScope
    ): BuildResult = coroutineScope {
        report(3, "Downloading playlist...")
        val m3uUrl = source.m3uUrl.orEmpty()
        var text = ""
        var lastError: Exception? = null
        val m3uStart = System.currentTimeMillis()
        val m3uBudget = if (refreshScope.isFull) 130_000L
        else (60_000L * refreshScope.size.coerceAtLeast(1)).coerceAtMost(240_000L)
        val m3uPerAttemptMs = if (refreshScope.isFull) 20_000 else 25_000
        val warmupBudget = if (refreshScope.isFull) 15_000L else 25_000L
        var m3uAttempt = 0
        while (m3uAttempt < 5 && System.currentTimeMillis() - m3uStart < m3uBudget) {
            try {
                text = withTimeout(m3uPerAttemptMs.toLong()) { httpText(m3uUrl, timeoutMs = m3uPerAttemptMs, attempts = 1) }
                break
            } catch (e: Exception) {
                lastError = e
            }
            if (System.currentTimeMillis() - m3uStart >= m3uBudget) break
            val delayMs = (4L shl m3uAttempt.coerceAtMost(3)) * 1000L
            kotlinx.coroutines.delay(delayMs.coerceAtMost(warmupBudget))
            m3uAttempt++
        }
        if (text.isBlank()) throw lastError ?: Exception("Failed to fetch playlist after retries")

        report(22, "Scanning channels, movies and series...")
        val categories = linkedMapOf<String, ContentCategory>()
        val channels = ConcurrentHashMap<String, MediaContent>()
        val movies = ConcurrentHashMap<String, MediaContent>()
        val series = ConcurrentHashMap<String, MediaContent>()
        var title = ""
        var group = ""
        var logo: String? = null

        text.lineSequence().forEachIndexed { index, rawLine ->
            if (index and 8191 == 0) ensureActive()
            val line = rawLine.trim()
            when {
                line.startsWith("#EXTINF") -> {
                    title = line.substringAfter(",").trim()
                    group = line.substringAfter("group-title=\"", "").substringBefore("\"").ifBlank { "Uncategorized" }
                    logo = line.substringAfter("tvg-logo=\"", "").substringBefore("\"").ifBlank { null }
                }
                line.isNotBlank() && !line.startsWith("#") -> {
                    val type = detectM3uType(group, line)
                    if (!refreshScope.includes(type)) return@forEachIndexed
                    categories.getOrPut(group) { ContentCategory(stableToken("$type:$group"), group, type) }
                    val item = MediaContent(
                        id = stableToken("$type:$group:$title:$line"),
                        title = title.ifBlank { "Untitled" },
                        type = type,
                        categoryId = stableToken("$type:$group"),
                        streamUrls = listOf(line),
                        posterUrl = logo,
                        backdropUrl = logo,
                        overview = "Imported from playlist source.",
                        isRecentlyAdded = index < 600
                    )
                    when (type) {
                        ContentType.CHANNEL -> channels[item.id] = item
                        ContentType.MOVIE -> movies[item.id] = item
                        ContentType.SERIES -> series[item.id] = item
                    }
                }
            }
        }

        val items = (channels.values + movies.values + series.values).sortedBy { it.title.lowercase(Locale.US) }
        BuildResult(
            categories.values.toList(),
            items,
            SyncSummary(categories.size, items.size, channels.size, movies.size, series.size, null)
        )
    }

    fun validateScopedRefresh(
        downloaded: BuildResult,
        existing: ContentRepository.CacheData,
        scope: ContentRefreshScope
    ) {
        for (type in ContentType.entries.filter { scope.includes(it) }) {
            val previousCount = existing.content.count { it.type == type }
            val downloadedCount = downloaded.items.count { it.type == type }
            // A refreshed type that used to have items but came back empty is treated as a failed download
            check(!(previousCount > 0 && downloadedCount == 0)) {
                "${type.name} refresh returned no items; keeping the previous catalog"
            }
        }
    }

    fun mergeScopedRefresh(
        downloaded: BuildResult,
        existing: ContentRepository.CacheData,
        scope: ContentRefreshScope
    ): BuildResult {
        // Keep what lies outside the refreshed scope, then add the fresh download, first id wins
        val categories = (existing.categories.filterNot { scope.includes(it.type) } + downloaded.categories)
            .distinctBy { it.id }
        val items = ensureRecentFallback(
            (existing.content.filterNot { scope.includes(it.type) } + downloaded.items).distinctBy { it.id }
        )
        val summary = SyncSummary(
            categories.size,
            items.size,
            items.count { it.type == ContentType.CHANNEL },
            items.count { it.type == ContentType.MOVIE },
            items.count { it.type == ContentType.SERIES },
            downloaded.summary.expiresAtEpochSeconds
        )
        return BuildResult(categories, items, summary)
    }

    fun validateBuildResult(result: BuildResult) {
        check(result.items.isNotEmpty()) {
            "Source returned no playable content; keeping the last valid library"
        }
        check(result.items.any { it.streamUrls.isNotEmpty() || it.type == ContentType.SERIES }) {
            "Source response did not contain valid media entries"
        }
    }

    // Hex of the first 10 bytes of the value's SHA-256 hash
    fun stableToken(value: String): String {
        val digest = sha256Digest.get()
        val hash = digest.digest(value.toByteArray(Charsets.UTF_8))
        val out = CharArray(20)
        for (i in 0 until 10) {
            val v = hash[i].toInt() and 0xff
            out[i * 2] = hexChars[v ushr 4]
            out[i * 2 + 1] = hexChars[v and 0xf]
        }
        return String(out)
    }

    // When nothing is flagged as recent, flags the last 20 items of each type
    private fun ensureRecentFallback(items: List<MediaContent>): List<MediaContent> {
        if (items.any { it.isRecentlyAdded }) {
            return items
        }
        val recentIds = buildSet {
            for (type in ContentType.entries) {
                items.filter { it.type == type }.takeLast(20).forEach { add(it.id) }
            }
        }
        return items.map { content ->
            if (content.id in recentIds) content.copy(isRecentlyAdded = true) else content
        }
    }

    fun detectM3uType(group: String, url: String): ContentType {
        if (url.contains("/series/", ignoreCase = true)) {
            return ContentType.SERIES
        }
        if (url.contains("/movie/", ignoreCase = true)) {
            return ContentType.MOVIE
        }
        val g = group.lowercase(Locale.US)
        return when {
            g.contains("series") || g.contains("tv show") || g.contains("") || g.contains("") -> ContentType.SERIES
            g.contains("movie") || g.contains("movies") || g.contains("film") || g.contains("") ||
                g.contains("") || g.contains("") || g.contains("") -> ContentType.MOVIE
            else -> ContentType.CHANNEL
        }
    }

    private fun liveStreamUrls(c: XtreamCredentials, id: String): List<String> {
        val root = c.baseUrl.trimEnd(*charArrayOf()) + "/live/" + path(c.username) + "/" +
            path(c.password) + "/" + path(id)
        return listOf(root + "", root + "")
    }

    private fun movieStreamUrl(c: XtreamCredentials, id: String, ext: String): String {
        return c.baseUrl.trimEnd(*charArrayOf()) + "/movie/" + path(c.username) + "/" +
            path(c.password) + "/" + path(id) + "." + path(ext)
    }

    private fun seriesStreamUrl(c: XtreamCredentials, id: String, ext: String): String {
        return c.baseUrl.trimEnd(*charArrayOf()) + "/series/" + path(c.username) + "/" +
            path(c.password) + "/" + path(id) + "." + path(ext)
    }

    private suspend fun streamJsonObjects(
        url: String,
        timeoutMs: Int = 14_000,
        totalTimeoutMs: Long = 75_000L,
        attempts: Int = 2,
        wantedFields: Set<String>? = null,
        onRetryReset: (() -> Unit)? = null,
        consume: (JSONObject) -> Unit
    ) {
        var lastError: Exception? = null
        withTimeout(totalTimeoutMs) {
            for (attempt in 0 until attempts) {
                // Drop what an earlier, failed attempt already handed over
                if (attempt > 0) onRetryReset?.invoke()
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    try {
                        JsonReader(connection.inputStream.bufferedReader()).use { reader ->
                            reader.beginArray()
                            while (reader.hasNext()) {
                                ensureActive()
                                val item = if (wantedFields == null) {
                                    readJsonValue(reader) as? JSONObject
                                } else {
                                    readFilteredObject(reader, wantedFields)
                                }
                                if (item != null) consume(item)
                            }
                            reader.endArray()
                        }
                    } finally {
                        connection.disconnect()
                    }
                    return@withTimeout
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e
                }
            }
            throw lastError ?: IOException("Request failed")
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun readFilteredObject(reader: JsonReader, wantedFields: Set<String>): JSONObject? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        val result = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name in wantedFields) {
                result.put(name, readJsonValue(reader) ?: JSONObject.NULL)
                continue
            }
            reader.skipValue()
        }
        reader.endObject()
        return result
    }

    companion object {
        private val sha256Digest: ThreadLocal<MessageDigest> =
            ThreadLocal.withInitial { MessageDigest.getInstance("SHA-256") }
        private val hexChars = "0123456789abcdef".toCharArray()
    }
}
