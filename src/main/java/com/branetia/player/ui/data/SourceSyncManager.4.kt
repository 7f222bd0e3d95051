package com.branetia.player.ui.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns source syncing and fetching full movie/series details on demand.
 */
object SourceSyncManager {
    /** Serializes detail publications to the repository. */
    private val detailPublishMutex = Mutex()

    /** Runs one sync of [source]; failures are returned as a failed [Result]. */
    private suspend fun performSync(
        context: Context,
        source: SourceConfig,
        force: Boolean,
        onProgress: suspend (SyncProgress) -> Unit,
        publishToMemory: Boolean,
        requestedScope: ContentRefreshScope
    ): Result<SyncSummary> = runCatchingCancellable {
        downloadAndPublish(context, source, requestedScope, publishToMemory, onProgress)
    }

    /**
     * Fetches the full movie/series detail and merges it into the persisted item.
     * Returns null when the id is unknown, and the item unchanged when the source
     * is not Xtream.
     */
    suspend fun refreshDetails(context: Context, mediaId: String): MediaContent? {
        val item = ContentRepository.find(mediaId) ?: return null
        val source = ActivationStore.source(context)
        // Captured before any IO so details fetched for a replaced source are never published.
        val sourceToken = SourceSession.capture(source)
        val languageCode = metadataLanguage(context)
        // Movies with cached provider details are merged from the cache
        // without a provider request.
        if (item.type == ContentType.MOVIE) {
            val cached = withContext(Dispatchers.IO) { ContentCache.fetchCachedDetails(context, mediaId) }
            if (cached != null && SourceSession.isCurrent(sourceToken)) {
                return detailPublishMutex.withLock {
                    // The source may have changed while waiting for the lock, so the token is
                    // checked again here; a stale result is dropped and the repository's current
                    // item is returned instead.
                    if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
                    // Re-read under the lock so the merge builds on the latest published item, not
                    // the snapshot taken before the IO; falls back to that snapshot if the item is
                    // gone.
                    val current = ContentRepository.find(mediaId) ?: item
                    val merged = mergeProviderMovieMetadata(
                        base = current,
                        cached = cached,
                        authority = externalAuthority(mediaId, languageCode)
                    )
                    // The write is async, so currency is checked again when it is applied.
                    ContentRepository.updateItemAsync(merged) { SourceSession.isCurrent(sourceToken) }
                    merged
                }
            }
        }
        val xtream = effectiveXtream(source) ?: return item
        val detailed = withContext(Dispatchers.IO) { XtreamFacade.fetchDetails(xtream, mediaId, item) }
        if (!SourceSession.isCurrent(sourceToken)) return ContentRepository.find(mediaId)
        if (detailed.type == ContentType.MOVIE) {
            // Only movie details are cached; series are merged without caching.
            withContext(Dispatchers.IO) { ContentCache.publishMovieDetails(context, detailed) }
        }
        return detailPublishMutex.withLock {
            if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
            val current = ContentRepository.find(mediaId) ?: item
            val authority = externalAuthority(mediaId, languageCode)
            val merged = if (detailed.type == ContentType.MOVIE) {
                mergeProviderMovieMetadata(base = current, cached = detailed, authority = authority)
            } else {
                mergeProviderSeriesMetadata(base = current, provider = detailed, authority = authority)
            }
            ContentRepository.updateItemAsync(merged) { SourceSession.isCurrent(sourceToken) }
            merged
        }
    }

}
