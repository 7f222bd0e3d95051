package com.branetia.player.ui.data

import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

private const val USER_AGENT = "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc"

object SourceSyncManager {

    private suspend fun httpSeriesEpisodePayload(
        url: String,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
        timeoutMs: Int = 14_000,
    ): SeriesEpisodePayload {
        var lastError: Throwable? = null
        // Up to three attempts, waiting 700 ms and then 1.4 s between them.
        repeat(3) { attempt ->
            coroutineContext.ensureActive()
            try {
                // runInterruptible lets cancellation interrupt the blocking connect and read on
                // the IO dispatcher.
                return runInterruptible(Dispatchers.IO) {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.apply {
                            connectTimeout = timeoutMs
                            readTimeout = timeoutMs
                            instanceFollowRedirects = true
                            useCaches = false
                            setRequestProperty("Accept", "application/json,text/plain,*/*")
                            setRequestProperty("User-Agent", USER_AGENT)
                        }
                        val status = connection.responseCode
                        // Any non-2xx status counts as a failed attempt and is retried like an IO
                        // error.
                        if (status !in 200..299) throw IllegalStateException("Source HTTP $status")
                        JsonReader(BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 32768)).use { reader ->
                            parseSeriesEpisodePayload(reader, credentials, parent, seriesMediaId)
                        }
                    } finally {
                        // Runs even when parsing throws, so a failed attempt never leaves the
                        // connection open before the retry.
                        connection.disconnect()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                // No delay follows the third attempt, because the loop ends and the last error is
                // thrown.
                if (attempt < 2) delay(if (attempt == 0) 700L else 1_400L)
            }
        }
        throw lastError ?: IllegalStateException("Source connection failed")
    }

    private fun parseSeriesEpisodePayload(
        reader: JsonReader,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
    ): SeriesEpisodePayload {
        val episodes = mutableListOf<MediaContent>()
        var seriesInfo = JSONObject()
        var hiddenSeasonCount = 0
        // A non-object body fails this attempt, and the caller retries it.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            throw IllegalStateException("Invalid series response")
        }
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "episodes" -> readEpisodesObject(reader, credentials, parent, seriesMediaId, episodes)
                "info" -> seriesInfo = readJsonValue(reader) as? JSONObject ?: JSONObject()
                "seasons" -> {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.skipValue()
                            hiddenSeasonCount += 1
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        val derivedSeasonCount = episodes.mapNotNull { it.season }.distinct().size
        // The length of the "seasons" array wins; otherwise distinct episode season numbers are
        // counted, e.g. episodes under keys "1" and "2" give 2. The count is null when both are
        // zero.
        return SeriesEpisodePayload(episodes, seriesInfo, hiddenSeasonCount.takeIf { it > 0 } ?: derivedSeasonCount.takeIf { it > 0 })
    }

    private fun readEpisodesObject(
        reader: JsonReader,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
        output: MutableList<MediaContent>,
    ) {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val seasonName = reader.nextName()
            // A non-numeric key leaves season null, but the raw name is still used in the "S… E…"
            // label.
            val seasonNumber = seasonName.toIntOrNull()
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                // One-based position within the season array. It advances even for skipped or
                // id-less entries, so numbering follows array order.
                var fallbackEpisodeNumber = 1
                while (reader.hasNext()) {
                    readSeriesEpisode(reader, credentials, parent, seriesMediaId, seasonName, seasonNumber, fallbackEpisodeNumber)?.let(output::add)
                    fallbackEpisodeNumber += 1
                }
                reader.endArray()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    private fun readSeriesEpisode(
        reader: JsonReader,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
        seasonName: String,
        seasonNumber: Int?,
        fallbackEpisodeNumber: Int,
    ): MediaContent? {
        // Non-object entries are consumed rather than rejected, so the reader stays aligned for
        // the next element.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        var id = ""
        var title = ""
        var number = fallbackEpisodeNumber
        var extension = "mp4"
        var info = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> id = readScalarString(reader)
                "title" -> title = readScalarString(reader)
                "episode_num" -> number = readScalarString(reader).toIntOrNull() ?: fallbackEpisodeNumber
                "container_extension" -> extension = readScalarString(reader).ifBlank { "mp4" }
                "info" -> info = readJsonValue(reader) as? JSONObject ?: JSONObject()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Checked only after endObject, so a dropped episode still leaves the stream positioned
        // correctly.
        if (id.isBlank()) return null
        return MediaContent(
            id = "xt-episode-$id",
            title = title.ifBlank { "Episode $number" },
            type = ContentType.SERIES,
            categoryId = parent?.serverCategoryId.orEmpty(),
            categoryPrefixes = setOf("series_parent:$seriesMediaId"),
            category = "S$seasonName E$number",
            streamUrls = listOf(seriesStreamUrl(credentials, id, extension)),
            season = seasonNumber,
            episode = number,
            plot = info.optString("plot"),
            rating = parseRating(info.optString("rating")),
            year = "Source",
            durationMinutes = durationMinutes(firstNonBlank(info.optString("duration_secs"), info.optString("duration"))),
            posterUrl = firstNonBlank(info.optString("movie_image"), parent?.posterUrl.orEmpty()).takeIf { it.isNotBlank() },
        )
    }

    /**
     * Numbers come back as their text, so "episode_num": 3 and "3" parse alike. Null, objects and
     * arrays become "".
     */
    private fun readScalarString(reader: JsonReader): String = when (reader.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        JsonToken.NULL -> {
            reader.nextNull()
            ""
        }
        else -> {
            reader.skipValue()
            ""
        }
    }

    private fun effectiveXtream(source: SourceConfig): SourceConfig? = when (source.type) {
        SourceType.XTREAM -> source
        // Only XTREAM sources yield a config; every other type maps to null.
        SourceType.NONE, SourceType.M3U -> null
    }

}
