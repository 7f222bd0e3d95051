package com.branetia.player.ui.data

import org.json.JSONObject

internal class SourceSyncManagerRefreshDetailsFetched1(
    private val effective: SourceConfig,
    private val mediaId: String,
    private val item: MediaContent,
) {
    suspend fun execute(): MediaContent {
        val credentials = XtreamCredentials(effective.baseUrl, effective.username, effective.password)
        // Ids without an "xt-vod-" or "xt-series-" prefix come back unchanged, with no network
        // call.
        return when {
            mediaId.startsWith("xt-vod-") -> SourceSyncManager.fetchProviderMovieDetails(item, credentials)
            mediaId.startsWith("xt-series-") -> {
                val seriesId = mediaId.removePrefix("xt-series-")
                val url = "${credentials.playerApi("get_series_info")}&series_id=${SourceSyncManager.q(seriesId)}"
                val root = SourceSyncManager.httpObject(url)
                // A missing "info" object becomes empty, so every field below falls back to the
                // item's value.
                val info = root.optJSONObject("info") ?: JSONObject()
                // Rating source becomes "Source" only when the provider rating parses. An empty
                // seasons array keeps the old count, a blank backdrop becomes null, and the poster
                // always stays the item's.
                item.copy(
                    overview = SourceSyncManager.firstNonBlank(info.optString("plot"), item.overview),
                    rating = SourceSyncManager.parseRating(info.optString("rating")) ?: item.rating,
                    ratingSource = if (SourceSyncManager.parseRating(info.optString("rating")) != null) "Source" else item.ratingSource,
                    ageRating = SourceSyncManager.firstNonBlank(info.optString("age"), info.optString("mpaa_rating"), item.ageRating),
                    genres = SourceSyncManager.splitGenres(SourceSyncManager.firstNonBlank(info.optString("genre"), item.genres.joinToString(","))),
                    year = SourceSyncManager.parseYear(SourceSyncManager.firstNonBlank(info.optString("releaseDate"), info.optString("releasedate"))) ?: item.year,
                    trailerUrl = SourceSyncManager.youtubeUrl(SourceSyncManager.firstNonBlank(info.optString("youtube_trailer"), item.trailerUrl.orEmpty())),
                    cast = SourceSyncManager.parseCast(info.optString("cast")).ifEmpty { item.cast },
                    seasonCount = root.optJSONArray("seasons")?.length()?.takeIf { it > 0 } ?: item.seasonCount,
                    posterUrl = item.posterUrl,
                    backdropUrl = SourceSyncManager.firstNonBlank(SourceSyncManager.backdropFromInfo(info), item.backdropUrl.orEmpty()).ifBlank { null },
                )
            }
            else -> item
        }
    }
}
