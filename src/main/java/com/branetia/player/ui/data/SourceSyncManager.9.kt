package com.branetia.player.ui.data

import org.json.JSONObject

object SourceSyncManager {
    // Callbacks for the Xtream JSON API fetches. The clear ones reset a shared list; the add ones
    // append one item to it. They receive recentThreshold and the credentials as parameters.

    private fun clearLiveCategories(liveCats: MutableList<ContentCategory>) {
        liveCats.clear()
    }

    private fun addLiveCategory(liveCats: MutableList<ContentCategory>, o: JSONObject) {
        val id = o.optString("category_id")
        // Blank ids are skipped, and a blank name becomes "Other".
        if (id.isNotBlank()) liveCats.add(ContentCategory("xt-live-cat-$id", o.optString("category_name").ifBlank { "Other" }, ContentType.CHANNEL, CategorySource.SERVER))
    }

    private fun clearMovieCategories(movieCats: MutableList<ContentCategory>) {
        movieCats.clear()
    }

    private fun addMovieCategory(movieCats: MutableList<ContentCategory>, o: JSONObject) {
        val id = o.optString("category_id")
        if (id.isNotBlank()) movieCats.add(ContentCategory("xt-vod-cat-$id", o.optString("category_name").ifBlank { "Other" }, ContentType.MOVIE, CategorySource.SERVER))
    }

    private fun clearSeriesCategories(seriesCats: MutableList<ContentCategory>) {
        seriesCats.clear()
    }

    private fun addSeriesCategory(seriesCats: MutableList<ContentCategory>, o: JSONObject) {
        val id = o.optString("category_id")
        if (id.isNotBlank()) seriesCats.add(ContentCategory("xt-series-cat-$id", o.optString("category_name").ifBlank { "Other" }, ContentType.SERIES, CategorySource.SERVER))
    }

    private fun clearLiveRows(liveRows: MutableList<MediaContent>) {
        liveRows.clear()
    }

    private fun addLiveRow(liveRows: MutableList<MediaContent>, recentThreshold: Long, c: XtreamCredentials, o: JSONObject) {
        val sid = o.optString("stream_id")
        // A row without stream_id is skipped, since both its id and its play URLs are built from
        // it.
        if (sid.isBlank()) return
        // A blank category_id maps to "xt-live-cat-other". The prefix must match the ids from
        // addLiveCategory, or the row finds no category.
        val cat = "xt-live-cat-" + o.optString("category_id").ifBlank { "other" }
        val added = optLongFlexible(o, "added")
        // isNew needs added strictly above recentThreshold, so an equal timestamp is not new.
        liveRows.add(MediaContent(
            id = "xt-live-$sid",
            name = o.optString("name").ifBlank { "Channel $sid" },
            type = ContentType.CHANNEL,
            categoryId = cat,
            releaseDate = "",
            isNew = added > recentThreshold,
            playUrls = liveStreamUrls(c, sid),
            posterUrl = o.optString("stream_icon").ifBlank { null },
            createdAt = added
        ))
    }

    private fun clearMovieRows(movieRows: MutableList<MediaContent>) {
        movieRows.clear()
    }

    private fun addMovieRow(movieRows: MutableList<MediaContent>, recentThreshold: Long, c: XtreamCredentials, o: JSONObject) {
        val sid = o.optString("stream_id")
        if (sid.isBlank()) return
        val cat = "xt-vod-cat-" + o.optString("category_id").ifBlank { "other" }
        // A missing container_extension falls back to "mp4" in the stream URL.
        val ext = o.optString("container_extension").ifBlank { "mp4" }
        val added = optLongFlexible(o, "added")
        val rating = parseRating(o.optString("rating"))
        // releaseDate joins year and genre with a bullet and skips blanks, e.g. "2020 • Action" or
        // just "Action". The poster tries cover_big, movie_image, then stream_icon, and is null
        // when all are blank. ratingSource stays empty when no rating parses.
        movieRows.add(MediaContent(
            id = "xt-vod-$sid",
            name = o.optString("name").ifBlank { "Movie $sid" },
            type = ContentType.MOVIE,
            categoryId = cat,
            releaseDate = listOfNotNull(o.optString("year").ifBlank { null }, o.optString("genre").ifBlank { null }).joinToString(" \u2022 "),
            isNew = added > recentThreshold,
            playUrls = listOf(movieStreamUrl(c, sid, ext)),
            plot = o.optString("plot"),
            rating = rating,
            ratingSource = if (rating != null) "Source" else "",
            genres = splitGenres(o.optString("genre")),
            year = optIntFlexible(o, "year"),
            posterUrl = firstNonBlank(o.optString("cover_big"), o.optString("movie_image"), o.optString("stream_icon")).ifBlank { null },
            createdAt = added
        ))
    }

    private fun clearSeriesRows(seriesRows: MutableList<MediaContent>) {
        seriesRows.clear()
    }

    private fun addSeriesRow(seriesRows: MutableList<MediaContent>, recentThreshold: Long, o: JSONObject) {
        val sid = o.optString("series_id")
        if (sid.isBlank()) return
        val cat = "xt-series-cat-" + o.optString("category_id").ifBlank { "other" }
        val modified = optLongFlexible(o, "last_modified")
        val rating = parseRating(o.optString("rating"))
        // releaseDate keeps the first four characters only when there are four, so "2019-05-01"
        // with genre "Drama" gives "2019 • Drama", and a shorter value drops out, leaving just the
        // genre. The poster falls back from cover_big to cover, else null.
        seriesRows.add(MediaContent(
            id = "xt-series-$sid",
            name = o.optString("name").ifBlank { "Series $sid" },
            type = ContentType.SERIES,
            categoryId = cat,
            releaseDate = listOfNotNull(o.optString("releaseDate").take(4).takeIf { it.length == 4 }, o.optString("genre").ifBlank { null }).joinToString(" \u2022 "),
            isNew = modified > recentThreshold,
            plot = o.optString("plot"),
            rating = rating,
            ratingSource = if (rating != null) "Source" else "",
            genres = splitGenres(o.optString("genre")),
            year = parseYear(o.optString("releaseDate")),
            trailerDataId = youtubeUrl(o.optString("youtube_trailer")),
            castMembers = parseCast(o.optString("cast")),
            posterUrl = firstNonBlank(o.optString("cover_big"), o.optString("cover")).ifBlank { null },
            createdAt = modified
        ))
    }
}
