package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.deviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object SourceSyncManager {
    /**
     * Serialises read-merge-publish so concurrent refreshes of the same item cannot overwrite each
     * other.
     */
    private val detailPublishMutex = Mutex()

    // Refreshes a media item's external metadata: merges the cached copy, checks whether artwork
    // needs repair, queries the metadata API and publishes the result under the shared publish mutex.
    suspend fun refreshExternalMetadata(context: Context, mediaId: String): MediaContent? {
        val item = ContentRepository.find(mediaId) ?: return null
        // Channels never receive external metadata.
        if (item.type == ContentType.CHANNEL) return item
        val source = ActivationStore.source(context)
        val sourceToken = SourceSession.capture(source)
        val languageCode = metadataLanguage(context)
        val cached = withContext(Dispatchers.IO) { fetchCached(context, mediaId, languageCode) }
        if (cached != null && SourceSession.isCurrent(sourceToken)) {
            val mergedCached = detailPublishMutex.withLock {
                // Re-checked under the lock because the source may have switched during the IO
                // read; a stale result is never merged or published.
                if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
                val current = ContentRepository.find(mediaId) ?: item
                val updated = mergeExternalMovieMetadata(current, cached)
                markExternalAuthority(mediaId, languageCode, cached.overview, cached.cast, cached.genres, cached.year, cached.backdropUrl)
                ContentRepository.updateItemAsync(updated) { SourceSession.isCurrent(sourceToken) }
                updated
            }
            val needsArtwork = withContext(Dispatchers.IO) { needsArtworkRepair(context, mediaId, languageCode) }
            if (!needsArtwork) return mergedCached
            // Artwork repair is skipped when at least one cached cast member already has a photo
            // URL.
            if (mergedCached?.cast?.any { !it.photoUrl.isNullOrBlank() } == true) return mergedCached
        }
        val identity = deviceIdentity(context)
        val query = ContentRepository.find(mediaId) ?: item
        val metadata = GoldApiClient.mediaMetadata(
            query.title,
            query.year,
            query.type,
            identity.deviceId,
            identity.key,
            languageCode,
        ) ?: return query
        val updated = detailPublishMutex.withLock {
            if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
            // Re-read inside the lock, since the item may have changed while the network call ran.
            val current = ContentRepository.find(mediaId) ?: query
            // A rating already marked "Source" (compared case-insensitively) outranks the metadata
            // rating and keeps its label.
            val sourceRating = current.rating?.takeIf { current.ratingSource.equals("Source", true) }
            val updated = current.copy(
                overview = metadata.overview.ifBlank { current.overview },
                rating = sourceRating ?: metadata.rating ?: current.rating,
                ratingSource = when {
                    sourceRating != null -> "Source"
                    metadata.rating != null -> "TMDB"
                    else -> current.ratingSource
                },
                genres = metadata.genres.ifEmpty { current.genres },
                year = metadata.year ?: current.year,
                cast = metadata.cast.ifEmpty { current.cast },
                backdropUrl = metadata.backdropUrl ?: current.backdropUrl,
            )
            markExternalAuthority(mediaId, languageCode, metadata.overview, metadata.cast, metadata.genres, metadata.year, metadata.backdropUrl)
            ContentRepository.updateItemAsync(updated) { SourceSession.isCurrent(sourceToken) }
            updated
        } ?: return ContentRepository.find(mediaId)
        if (SourceSession.isCurrent(sourceToken)) {
            // Built from the query with stream, episodes and category cleared, so only metadata
            // fields are published.
            val goldOnly = query.copy(
                streamUrl = "",
                episodes = emptyList(),
                overview = metadata.overview,
                rating = metadata.rating,
                ratingSource = if (metadata.rating != null) "TMDB" else "",
                category = "",
                genres = metadata.genres,
                year = metadata.year,
                cast = metadata.cast,
                backdropUrl = metadata.backdropUrl,
            )
            withContext(Dispatchers.IO) {
                publishGoldOnlyItem(context, goldOnly, languageCode)
            }
        }
        return updated
    }

}
