package com.branetia.player.ui.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

class SourceSyncManager {

    private suspend fun httpText(url: String, timeoutMs: Int = 14_000, attempts: Int = 3): String {
        var lastError: Throwable? = null
        repeat(attempts.coerceIn(1, 3)) { attempt ->
            coroutineContext.ensureActive()
            try {
                // runInterruptible turns coroutine cancellation into a thread interrupt, so a
                // stalled connect or read is abandoned instead of holding an IO thread.
                return runInterruptible(Dispatchers.IO) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = timeoutMs
                        conn.readTimeout = timeoutMs
                        conn.instanceFollowRedirects = true
                        conn.useCaches = false
                        conn.setRequestProperty("Accept", "application/json,text/plain,*/*")
                        conn.setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
                        val code = conn.responseCode
                        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                        val body = stream?.use { input ->
                            val reader = BufferedReader(InputStreamReader(input))
                            val out = StringBuilder()
                            val buffer = CharArray(16 * 1024)
                            while (true) {
                                // Checked on every chunk so a cancelled request stops between
                                // reads rather than draining a large body first.
                                if (Thread.currentThread().isInterrupted) throw InterruptedException("HTTP cancelled")
                                val n = reader.read(buffer)
                                if (n <= 0) break
                                out.appendRange(buffer, 0, n)
                            }
                            out.toString()
                        }.orEmpty()
                        // The status is checked only after the body is read, so any non-2xx code
                        // throws even when the error body has content; a null errorStream reads as
                        // empty.
                        if (code !in 200..299) throw IllegalStateException("Source HTTP $code")
                        // A blank 2xx body counts as a failure, so it is retried like a network
                        // error.
                        if (body.isBlank()) throw IllegalStateException("Source returned an empty response")
                        body
                    } finally {
                        conn.disconnect()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                // Backoff grows linearly: 500 ms after the first failure and 1000 ms after the
                // second, with no wait after the last attempt.
                if (attempt < attempts.coerceIn(1, 3) - 1) delay(500L * (attempt + 1))
            }
        }
        // Attempts are clamped to 1..3, so at least one error is always recorded; the fallback
        // message is only a type-level default.
        throw lastError ?: IllegalStateException("Source connection failed")
    }

    private fun mergeProviderMovieMetadata(
        base: MediaContent,
        cached: MediaContent,
        authority: ExternalFieldAuthority = ExternalFieldAuthority(),
    ): MediaContent {
        // Rating priority: base "Source" rating, then cached "Source" rating, then any base
        // rating, then cached. The source label follows the same branch, so a rating never gets
        // another record's label.
        val baseHasSourceRating = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        val cachedHasSourceRating = cached.rating != null && cached.ratingSource.equals("Source", ignoreCase = true)
        val mergedRating = when {
            baseHasSourceRating -> base.rating
            cachedHasSourceRating -> cached.rating
            else -> base.rating ?: cached.rating
        }
        val mergedRatingSource = when {
            baseHasSourceRating -> base.ratingSource
            cachedHasSourceRating -> cached.ratingSource
            base.rating != null -> base.ratingSource
            else -> cached.ratingSource
        }
        // A true authority flag keeps the base field; age rating, duration and trailer ignore
        // authority and take non-blank cached values. The poster always stays from base.
        return base.copy(
            overview = if (authority.overview) base.overview else cached.overview.ifBlank { base.overview },
            rating = mergedRating,
            ratingSource = mergedRatingSource,
            ageRating = cached.ageRating.ifBlank { base.ageRating },
            genres = if (authority.genres) base.genres else cached.genres.ifEmpty { base.genres },
            year = if (authority.year) base.year else cached.year ?: base.year,
            durationMinutes = cached.durationMinutes ?: base.durationMinutes,
            trailerUrl = cached.trailerUrl ?: base.trailerUrl,
            cast = if (authority.cast) base.cast else preferPhotoRichCast(base.cast, cached.cast),
            posterUrl = base.posterUrl,
            backdropUrl = if (authority.backdrop) base.backdropUrl else cached.backdropUrl ?: base.backdropUrl,
        )
    }

    internal fun mergeProviderSeriesTechnicalMetadata(
        base: MediaContent,
        provider: MediaContent,
    ): MediaContent {
        // Unlike the movie merge, a provider "Source" rating outranks a base "Source" rating here.
        val providerHasSourceRating = provider.rating != null && provider.ratingSource.equals("Source", ignoreCase = true)
        val baseHasSourceRating = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        val mergedRating = when {
            providerHasSourceRating -> provider.rating
            baseHasSourceRating -> base.rating
            else -> base.rating ?: provider.rating
        }
        val mergedRatingSource = when {
            providerHasSourceRating -> provider.ratingSource
            baseHasSourceRating -> base.ratingSource
            base.rating != null -> base.ratingSource
            else -> provider.ratingSource
        }
        // Only technical fields merge; overview, genres, year, cast and artwork stay as in base.
        return base.copy(
            rating = mergedRating,
            ratingSource = mergedRatingSource,
            ageRating = provider.ageRating.ifBlank { base.ageRating },
            durationMinutes = provider.durationMinutes ?: base.durationMinutes,
            trailerUrl = provider.trailerUrl ?: base.trailerUrl,
            seasonCount = provider.seasonCount ?: base.seasonCount,
            episodeCount = provider.episodeCount ?: base.episodeCount,
        )
    }

    private fun mergeProviderSeriesMetadata(
        base: MediaContent,
        provider: MediaContent,
        authority: ExternalFieldAuthority = ExternalFieldAuthority(),
    ): MediaContent {
        val providerHasSourceRating = provider.rating != null && provider.ratingSource.equals("Source", ignoreCase = true)
        val baseHasSourceRating = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        val mergedRating = when {
            providerHasSourceRating -> provider.rating
            baseHasSourceRating -> base.rating
            else -> base.rating ?: provider.rating
        }
        val mergedRatingSource = when {
            providerHasSourceRating -> provider.ratingSource
            baseHasSourceRating -> base.ratingSource
            base.rating != null -> base.ratingSource
            else -> provider.ratingSource
        }
        return base.copy(
            overview = if (authority.overview) base.overview else provider.overview.ifBlank { base.overview },
            rating = mergedRating,
            ratingSource = mergedRatingSource,
            ageRating = provider.ageRating.ifBlank { base.ageRating },
            genres = if (authority.genres) base.genres else provider.genres.ifEmpty { base.genres },
            year = if (authority.year) base.year else provider.year ?: base.year,
            durationMinutes = provider.durationMinutes ?: base.durationMinutes,
            trailerUrl = provider.trailerUrl ?: base.trailerUrl,
            cast = if (authority.cast) base.cast else preferPhotoRichCast(base.cast, provider.cast),
            seasonCount = provider.seasonCount ?: base.seasonCount,
            episodeCount = provider.episodeCount ?: base.episodeCount,
            posterUrl = base.posterUrl,
            backdropUrl = if (authority.backdrop) base.backdropUrl else provider.backdropUrl ?: base.backdropUrl,
        )
    }

    private fun preferPhotoRichCast(
        base: List<CastMember>,
        incoming: List<CastMember>,
    ): List<CastMember> {
        val incomingHasPhoto = incoming.any { !it.photoUrl.isNullOrBlank() }
        val baseHasPhoto = base.any { !it.photoUrl.isNullOrBlank() }
        // Any photo wins. If neither list has one, a non-empty incoming list still replaces base,
        // so empty incoming keeps base.
        return when {
            incomingHasPhoto -> incoming
            baseHasPhoto -> base
            incoming.isNotEmpty() -> incoming
            else -> base
        }
    }

}
