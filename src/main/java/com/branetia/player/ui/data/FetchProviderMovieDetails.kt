package com.branetia.player.ui.data

/**
 * Plain delegate with no session-token check and no cache lookup.
 */
internal suspend fun fetchProviderMovieDetails(
    movie: MediaContent,
    credentials: XtreamCredentials
): MediaContent {
    return SourceSyncManager.fetchProviderMovieDetails(
        movie,
        credentials
    )
}
