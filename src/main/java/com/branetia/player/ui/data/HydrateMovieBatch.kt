package com.branetia.player.ui.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun hydrateMovieBatch(
    batch: List<MediaContent>,
    context: Context,
    sourceToken: SourceSession.Token,
    credentials: XtreamCredentials
): List<MediaContent> = coroutineScope {
    // Fetches concurrently on IO. Awaiting in list order keeps results aligned with batch. A
    // thrown exception cancels the siblings.
    batch.map { movie ->
        async(Dispatchers.IO) {
            hydrateMovieMetadata(
                context = context,
                movie = movie,
                sourceToken = sourceToken,
                credentials = credentials
            )
        }
    }.map { deferred ->
        deferred.await()
    }
}
