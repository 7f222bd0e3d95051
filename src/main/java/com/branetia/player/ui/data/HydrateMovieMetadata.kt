package com.branetia.player.ui.data

import android.content.Context

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun hydrateMovieMetadata(
    context: Context,
    movie: MediaContent,
    sourceToken: SourceSession.Token,
    credentials: XtreamCredentials
): MediaContent {
    // Stops before touching the cache if the caller is already cancelled.
    currentCoroutineContext().ensureActive()

    // A cache hit merges and returns without any network fetch.
    ContentRepository.readMovieMetadataCache(
        context,
        movie.id,
        "provider"
    )?.let { technical ->
        return SourceSyncManager.mergeProviderMovieMetadata(
            movie,
            technical
        )
    }

    // A failed fetch yields the original movie unchanged.
    return SourceSyncManager.runCatchingCancellable {
        SourceSyncManager.fetchProviderMovieDetails(
            movie,
            credentials
        )
    }.getOrNull()?.also { enriched ->
        if (enriched !== movie && SourceSession.isCurrent(sourceToken)) {
            ContentRepository.saveMovieMetadataCache(
                context,
                enriched,
                "provider"
            )
        }
    } ?: movie
}
