package com.branetia.player.ui.data

import kotlinx.coroutines.sync.withLock

internal suspend fun mergeSeriesEpisodeMetadata(
    sourceToken: SourceSession.Token,
    seriesMediaId: String,
    parent: MediaContent,
    providerParent: MediaContent
) {
    if (!SourceSession.isCurrent(sourceToken)) {
        return
    }

    SourceSyncManager.detailPublishMutex.withLock {
        // Checked again under the lock because the session may change while waiting for the mutex.
        if (!SourceSession.isCurrent(sourceToken)) {
            return@withLock
        }

        // Merges into the latest stored item so earlier publishes aren't overwritten. Falls back
        // to parent if absent.
        val currentParent = ContentRepository.find(seriesMediaId) ?: parent
        val mergedParent = SourceSyncManager.mergeProviderSeriesTechnicalMetadata(
            currentParent,
            providerParent
        )

        ContentRepository.updateItemAsync(
            mergedParent,
            {
                SourceSession.isCurrent(sourceToken)
            }
        )
    }
}
