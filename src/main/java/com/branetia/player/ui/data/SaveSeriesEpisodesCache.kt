package com.branetia.player.ui.data

import android.content.Context

internal suspend fun saveSeriesEpisodesCache(
    sourceToken: SourceSession.Token,
    context: Context,
    seriesMediaId: String,
    payload: SourceSyncManager.SeriesEpisodePayload
) {
    // A superseded source session skips the write, so stale episodes are never cached.
    if (SourceSession.isCurrent(sourceToken)) {
        ContentRepository.saveEpisodesCache(
            context,
            seriesMediaId,
            payload.episodes,
            sourceToken.fingerprint
        )
    }
}
