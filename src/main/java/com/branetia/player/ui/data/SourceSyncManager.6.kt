package com.branetia.player.ui.data

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SourceSyncManager {
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val seriesRefreshJobs = ConcurrentHashMap<String, Job>()

    suspend fun refreshPreferredMetadata(context: Context, mediaId: String): MediaContent? {
        val local = ContentRepository.find(mediaId) ?: return null
        // Channels are returned without refreshing their metadata.
        if (local.type == ContentType.CHANNEL) return local
        try {
            refreshExternalMetadata(context, mediaId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Throwable) {
            // External metadata is optional; carry on with the repository item.
        }
        return when (local.type) {
            ContentType.MOVIE -> try {
                refreshDetails(context, mediaId)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Throwable) {
                // This lookup is repeated, so it may return null if the item has since been
                // removed.
                ContentRepository.find(mediaId)
            }
            // Series details are not refreshed here; return the current repository item.
            ContentType.SERIES -> ContentRepository.find(mediaId) ?: local
            ContentType.CHANNEL -> local
        }
    }

    // Loads the episodes of a series on the IO dispatcher.
    suspend fun loadSeriesEpisodes(context: Context, seriesMediaId: String): Result<List<MediaContent>> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadSeriesEpisodesBody(context, seriesMediaId)
            }
        }

    // Refreshes a series' episodes in the background, at most one active job per
    // source and series. The session token keeps a late response from being
    // published for a newly selected source.
    private fun scheduleSeriesEpisodeRefresh(context: Context, seriesMediaId: String, source: SourceConfig) {
        val token = SourceSession.capture(source)
        // For example, fingerprint "f1" and "xt-series-42" give "f1|xt-series-42", so the same
        // series under another source gets its own job.
        val key = "${token.fingerprint}|$seriesMediaId"
        if (seriesRefreshJobs[key]?.isActive == true) return
        val job = backgroundScope.launch {
            // Failures are discarded, so the job always completes and its map entry is cleared.
            runCatching {
                fetchAndPublishSeriesEpisodes(context, seriesMediaId, source, token)
            }
        }
        seriesRefreshJobs[key] = job
        // remove(key, job) deletes the entry only while it still maps to this job, so a finishing
        // older job never drops a newer job stored under the same key.
        job.invokeOnCompletion { seriesRefreshJobs.remove(key, job) }
    }

    private suspend fun fetchAndPublishSeriesEpisodes(
        context: Context,
        seriesMediaId: String,
        source: SourceConfig,
        token: SourceSession.Token
    ): List<MediaContent> {
        if (!SourceSession.isCurrent(token)) throw IllegalStateException("Source changed while loading episodes")
        val effective = effectiveXtream(source) ?: throw IllegalStateException("Episodes require an Xtream-compatible source")
        val seriesId = seriesMediaId.removePrefix("xt-series-")
        // removePrefix returns the string unchanged when the prefix is absent, so equality means
        // this is not a series id.
        if (seriesId == seriesMediaId) throw IllegalArgumentException("Not an Xtream series")
        val cfg = XtreamCredentials(effective.baseUrl, effective.username, effective.password)
        val content = ContentRepository.find(seriesMediaId)
        val payload = httpSeriesEpisodePayload(
            cfg.playerApi("get_series_info") + "&series_id=${q(seriesId)}",
            cfg,
            content,
            seriesMediaId
        )
        // Checked again after the network call, so a response that arrives after the source
        // changed is never published.
        if (!SourceSession.isCurrent(token)) throw IllegalStateException("Source changed while loading episodes")
        // With Main.immediate, this runs without a dispatch when already on the Main thread.
        withContext(Dispatchers.Main.immediate) {
            publishSeriesEpisodes(payload)
        }
        // Publishing to the catalog runs on the background scope, off the Main thread.
        backgroundScope.launch {
            publishEpisodesInBackground(token, context, seriesMediaId, payload)
        }
        // The parent details are published only when the series exists in the repository.
        content?.let { current ->
            val info = payload.info
            val providerRating = parseRating(info.optString("rating"))
            val providerCast = parseCast(info.optString("cast"))
            val details = current.copy(
                // Provider values win; blank or missing ones fall back to the current item's.
                overview = firstNonBlank(info.optString("plot"), current.overview),
                rating = providerRating ?: current.rating,
                ratingSource = if (providerRating != null) "Source" else current.ratingSource,
                ageRating = firstNonBlank(info.optString("age"), info.optString("mpaa_rating"), current.ageRating),
                genres = splitGenres(firstNonBlank(info.optString("genre"), current.genres.joinToString(","))),
                year = parseYear(firstNonBlank(info.optString("releaseDate"), info.optString("releasedate"))) ?: current.year,
                trailerUrl = youtubeUrl(firstNonBlank(info.optString("youtube_trailer"), current.trailerUrl ?: "")),
                cast = providerCast.ifEmpty { current.cast },
                seasonCount = payload.seasonCount ?: current.seasonCount,
                episodeCount = payload.episodes.size.takeIf { it > 0 } ?: current.episodeCount,
                posterUrl = current.posterUrl,
                backdropUrl = firstNonBlank(backdropFromInfo(info), current.backdropUrl ?: "").takeIf { it.isNotBlank() }
            )
            backgroundScope.launch {
                publishProviderParent(token, seriesMediaId, current, details)
            }
        }
        return payload.episodes
    }

}
