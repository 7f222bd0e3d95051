package com.branetia.player.ui.data

/**
 * Adds the episodes directly. Unlike the cache save, no SourceSession token check happens here.
 */
internal suspend fun publishSeriesEpisodes(
    payload: SourceSyncManager.SeriesEpisodePayload
) {
    ContentRepository.addEpisodes(payload.episodes)
}
