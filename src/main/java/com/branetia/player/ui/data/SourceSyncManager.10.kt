package com.branetia.player.ui.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// This file shows part 9 of 14 of the object SourceSyncManager. This part hydrates movie
// metadata for the visible media ids and publishes the merged results. It uses these members
// declared in other parts:
//   private fun metadataLanguage(context: Context): String
//   private fun externalAuthority(mediaId: String, languageCode: String): ExternalFieldAuthority
//   private fun effectiveXtream(source: SourceConfig): SourceConfig?
//   private fun mergeProviderMovieMetadata(base: MediaContent, cached: MediaContent, authority: ExternalFieldAuthority): MediaContent
object SourceSyncManager {

    // Serializes publishing of hydrated details into the repository.
    private val detailPublishMutex = Mutex()

    suspend fun hydrateVisibleMovieMetadata(context: Context, mediaIds: List<String>) {
        if (mediaIds.isEmpty()) return
        val source = ActivationStore.source(context)
        val snapshot = SourceSession.capture(source)
        val effectiveSource = effectiveXtream(source) ?: return
        val credentials = XtreamCredentials(effectiveSource.baseUrl, effectiveSource.username, effectiveSource.password)
        val movies = mediaIds.asSequence()
            .distinct()
            .mapNotNull { ContentRepository.find(it) }
            .filter { it.type == ContentType.MOVIE && it.id.startsWith("xt-vod-") }
            .filter { it.year == null || it.genres.isEmpty() }
            .take(12)
            .toList()
        if (movies.isEmpty()) return

        val resolved = mutableListOf<MediaContent>()
        // There are at most 12 movies in pairs, so at most 6 rounds of two parallel requests. A
        // session change before any round drops every result.
        movies.chunked(2).forEach { batch ->
            currentCoroutineContext().ensureActive()
            if (!SourceSession.isCurrent(snapshot)) return
            val rows = coroutineScope {
                batch.map { movie ->
                    async(Dispatchers.IO) {
                        coroutineContext.ensureActive()
                        val streamId = LocalContentStore.xtreamStreamId(movie.id) ?: return@async movie
                        val detail = SourceApiClient.retryXtream { attempt ->
                            coroutineContext.ensureActive()
                            val result = XtreamClient.vodInfo(attempt, streamId)
                            // If the source changed while the request ran, the result is swapped
                            // for Fatal so stale data from the old source is never returned.
                            if (!SourceSession.isCurrent(snapshot)) {
                                FetchResult.Fatal("Source changed during metadata hydration.")
                            } else {
                                result
                            }
                        }.getOrNull() ?: return@async movie
                        coroutineContext.ensureActive()
                        if (!SourceSession.isCurrent(snapshot)) return@async movie
                        // vod info may nest fields under "info" or return them at the top level.
                        val info = detail.optJSONObject("info") ?: detail
                        val category = ContentRepository.categories(ContentType.MOVIE)
                            .firstOrNull { it.sourceCategoryId == movie.sourceCategoryId }?.name
                            ?: movie.category
                        // The repository category name is tried before the provider genre. Each is
                        // split on '/', ',' and '|', and the first token containing "marvel" or
                        // "dc" decides.
                        val categoryName = listOf(category, info.optString("genre")).firstNotNullOfOrNull { raw ->
                            raw.split('/', ',', '|').map { it.lowercase() }.firstNotNullOfOrNull { token ->
                                when {
                                    token.contains("marvel") -> "Marvel"
                                    token.contains("dc") || token.contains("dc comics") -> "DC"
                                    else -> null
                                }
                            }
                        }
                        val movieInfo = LocalContentStore.mediaContent(
                            info.optJSONObject("movie_data") ?: JSONObject(),
                            credentials,
                            ContentType.MOVIE,
                            categoryName
                        )
                        val art = LocalContentStore.mediaContent(
                            info,
                            credentials,
                            ContentType.MOVIE,
                            categoryName
                        )
                        val movieYear = movieInfo.year?.takeIf { it > 0 }
                        val publicationYear = art.year?.takeIf { it > 0 }
                        // Year comes from movie_data first, then info; non-positive years count as
                        // missing. With both missing the check uses 0, which is outside
                        // 1990..2029, so the movie stays unchanged.
                        val providerSaysRecent = (movieYear ?: publicationYear ?: 0) in 1990..2029
                        val candidate = when {
                            ContentClassifier.isLiveEvent(art) -> null
                            ContentClassifier.isBannedMovieGenre(art.title, art.category, art.genres) -> null
                            !providerSaysRecent -> null
                            else -> movie.copy(
                                title = movie.title.ifBlank { art.title },
                                subtitle = movie.subtitle.ifBlank { art.subtitle },
                                description = art.description.takeIf { it.isNotBlank() } ?: movie.description,
                                streamUrl = movie.streamUrl.ifBlank { art.streamUrl },
                                imageUrl = art.imageUrl.takeIf { it.isNotBlank() } ?: movie.imageUrl,
                                backdropUrl = art.backdropUrl.takeIf { it.isNotBlank() } ?: art.imageUrl.takeIf { it.isNotBlank() } ?: movie.backdropUrl,
                                year = movieYear ?: publicationYear ?: movie.year,
                                rating = art.rating.takeIf { it > 0f } ?: movie.rating,
                                genres = (movie.genres + art.genres).filter { genre -> ContentClassifier.isSafeChildGenre(genre) }.distinct(),
                                cast = (movie.cast + art.cast).filter { it.isReadablePersonName() }.distinct(),
                                durationMinutes = art.durationMinutes.takeIf { it > 0 } ?: movie.durationMinutes
                            )
                        }
                        // A rejected candidate leaves the movie as it was.
                        candidate ?: movie
                    }
                }.awaitAll()
            }
            // A row is kept only if it has a year or at least one genre. An unchanged movie can
            // pass when it already had one of them.
            resolved += rows.filter { it.year != null || it.genres.isNotEmpty() }
        }
        if (resolved.isEmpty() || !SourceSession.isCurrent(snapshot)) return
        val languageCode = metadataLanguage(context)
        // The session is checked again under the lock because it can change while waiting.
        // updateItemsAsync is also given the check so it can test the session once more at write
        // time.
        detailPublishMutex.withLock {
            if (SourceSession.isCurrent(snapshot)) {
                val hydrated = resolved.map { candidate ->
                    val current = ContentRepository.find(candidate.id) ?: candidate
                    mergeProviderMovieMetadata(current, candidate, externalAuthority(candidate.id, languageCode))
                }
                ContentRepository.updateItemsAsync(hydrated) { SourceSession.isCurrent(snapshot) }
            }
        }
    }

}
