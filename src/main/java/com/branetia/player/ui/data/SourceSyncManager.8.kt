package com.branetia.player.ui.data

import org.json.JSONObject

class SourceSyncManager {
    // Runs the Xtream sync: verifies the account, loads categories and streams for the
    // refreshed sections, and builds the result.
    private suspend fun syncXtream(source: SourceConfig, report: suspend (Int, String) -> Unit, refreshScope: ContentRefreshScope): BuildResult {
        val c = XtreamCredentials(source.baseUrl,source.username,source.password)
        val nowSec = System.currentTimeMillis()/1000L
        // This is 45 days back in epoch seconds: 45 × 86,400 = 3,888,000 s before now.
        val recentThreshold = nowSec - (45L * 24L * 60L * 60L)
        val profile = httpObject(c.playerApi()) as JSONObject
        val user = profile.optJSONObject("user_info") ?: JSONObject()
        // A string auth wins, and a blank one falls back to the integer. With no auth key at all
        // this yields "1", so a profile without user_info passes.
        val auth = user.optString("auth").ifBlank { user.optInt("auth",1).toString() }
        check(auth != "0" && !auth.equals("false", ignoreCase = true)) { "Source account is not authorized" }
        val status = user.optString("status")
        // A blank status is accepted; any other value must be Active or Trial, ignoring case.
        if(status.isNotBlank() && !status.equals("Active",ignoreCase=true) && !status.equals("Trial",ignoreCase=true)) error("Source account status: $status")
        report(10,"Account verified")

        val liveCats = mutableListOf<ContentCategory>()
        val movieCats = mutableListOf<ContentCategory>()
        val seriesCats = mutableListOf<ContentCategory>()
        val channels = mutableListOf<MediaContent>()
        val movies = mutableListOf<MediaContent>()
        val series = mutableListOf<MediaContent>()
        // Skipped sections still report the same percentage, so progress keeps rising whichever
        // sections are refreshed.
        if (refreshScope.live) {
            report(14,"Loading Live categories")
            // The clear callback lets the loader empty the list before refilling it, so entries
            // are not added twice.
            streamJsonObjects(c.liveCategories(), 12000, 25000L, 2, setOf("category_id", "category_name"), { liveCats.clear() }) { item ->
                liveCats += ContentCategory("live_${item.optString("category_id")}", item.optString("category_name"), ContentType.CHANNEL)
            }
            report(19,"Live categories ready")
        } else report(19,"Live unchanged")

        if (refreshScope.movies) {
            report(20,"Loading Movie categories")
            streamJsonObjects(c.vodCategories(), 12000, 25000L, 2, setOf("category_id", "category_name"), { movieCats.clear() }) { item ->
                movieCats += ContentCategory("movie_${item.optString("category_id")}", item.optString("category_name"), ContentType.MOVIE)
            }
            report(24,"Movie categories ready")
        } else report(24,"Movies unchanged")

        if (refreshScope.series) {
            report(25,"Loading Series categories")
            streamJsonObjects(c.seriesCategories(), 12000, 25000L, 2, setOf("category_id", "category_name"), { seriesCats.clear() }) { item ->
                seriesCats += ContentCategory("series_${item.optString("category_id")}", item.optString("category_name"), ContentType.SERIES)
            }
            report(30,"Categories ready")
        } else report(30,"Series unchanged")

        if (refreshScope.live) {
            report(32,"Loading Live channels")
            streamJsonObjects(c.liveStreams(), 18000, 75000L, 2, setOf("stream_id", "name", "category_id", "added", "stream_icon"), { channels.clear() }) { item ->
                channels += MediaContent(
                    id = "channel_${item.optString("stream_id")}",
                    title = item.optString("name"),
                    type = ContentType.CHANNEL,
                    streamUrl = c.liveStreamUrl(item.optString("stream_id")),
                    poster = item.optString("stream_icon"),
                    categoryId = "live_${item.optString("category_id")}",
                    addedAtEpochSeconds = item.optLongFlexible("added"),
                )
            }
            report(50,"Live ready")
        } else report(50,"Live unchanged")

        if (refreshScope.movies) {
            report(52,"Loading Movies")
            // The poster tries cover_big, then movie_image, then stream_icon. The year uses "year"
            // only when it is four characters, otherwise the first four of releaseDate. A NaN
            // rating becomes 0.
            streamJsonObjects(
                c.vodStreams(), 18000, 75000L, 2,
                setOf("stream_id", "name", "category_id", "container_extension", "added", "rating", "year", "genre", "cover_big", "movie_image", "stream_icon", "plot"),
                { movies.clear() },
            ) { item ->
                movies += MediaContent(
                    id = "movie_${item.optString("stream_id")}",
                    title = item.optString("name"),
                    type = ContentType.MOVIE,
                    streamUrl = c.movieStreamUrl(item.optString("stream_id"), item.optString("container_extension", "mp4")),
                    poster = item.optString("cover_big").ifBlank { item.optString("movie_image") }.ifBlank { item.optString("stream_icon") },
                    categoryId = "movie_${item.optString("category_id")}",
                    rating = item.optDouble("rating", 0.0).toFloat().takeIf { !it.isNaN() } ?: 0f,
                    year = item.optString("year").takeIf { it.length == 4 } ?: item.optString("releaseDate").take(4),
                    genre = item.optString("genre").ifBlank { null },
                    addedAtEpochSeconds = item.optLongFlexible("added"),
                    description = item.optString("plot").ifBlank { null },
                )
            }
            report(68,"Movies ready")
        } else report(68,"Movies unchanged")

        if (refreshScope.series) {
            report(70,"Loading Series")
            // Series get an empty streamUrl, and last_modified stands in as their added time.
            streamJsonObjects(
                c.series(), 18000, 75000L, 2,
                setOf("series_id", "name", "category_id", "last_modified", "rating", "releaseDate", "genre", "plot", "youtube_trailer", "cast", "cover_big", "cover"),
                { series.clear() },
            ) { item ->
                series += MediaContent(
                    id = "series_${item.optString("series_id")}",
                    title = item.optString("name"),
                    type = ContentType.SERIES,
                    streamUrl = "",
                    poster = item.optString("cover_big").ifBlank { item.optString("cover") },
                    categoryId = "series_${item.optString("category_id")}",
                    rating = item.optDouble("rating", 0.0).toFloat().takeIf { !it.isNaN() } ?: 0f,
                    year = item.optString("releaseDate").take(4),
                    genre = item.optString("genre").ifBlank { null },
                    addedAtEpochSeconds = item.optLongFlexible("last_modified"),
                    description = item.optString("plot").ifBlank { null },
                    trailerUrl = item.optString("youtube_trailer").ifBlank { null },
                    cast = item.optString("cast").ifBlank { null },
                )
            }
            report(86,"Series ready")
        } else report(86,"Series unchanged")

        // The section prefixes keep ids from different sections apart. Within a section,
        // distinctBy keeps the first item for a repeated id.
        val cats = (liveCats + movieCats + seriesCats).distinctBy { it.id }
        val all = ensureRecentFallback((channels + movies + series).distinctBy { it.id })
        report(90,"Catalog parsed")
        // A missing, zero or negative exp_date keeps the expiry already stored on the source.
        val expiry = user.optLongFlexible("exp_date").takeIf { it > 0L } ?: source.expiresAtEpochSeconds
        // The counts are taken from the de-duplicated list, so they can be lower than the number
        // of items received.
        return BuildResult(cats, all, SyncSummary(
            categories = cats.size,
            contents = all.size,
            channels = all.count { it.type == ContentType.CHANNEL },
            movies = all.count { it.type == ContentType.MOVIE },
            series = all.count { it.type == ContentType.SERIES },
            expiresAtEpochSeconds = expiry,
        ))
    }
}
