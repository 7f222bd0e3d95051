package com.branetia.player.ui.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class LoadSeriesEpisodesTask(
    private val context: Context,
    private val seriesMediaId: String,
) {
    /**
     * Passing the context, source or series id again reuses nothing cached here; each call
     * re-reads the active source before any lookup.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<List<MediaContent>> =
        SourceSyncManager.runCatchingCancellable {
        val appContext = context.applicationContext
        val activeSource = ActivationStore.source(appContext)
        // The token is captured before any suspension, so a fetch or save below is tied to the
        // source that was active when the call started.
        val sourceToken = SourceSession.capture(activeSource)

        // Runtime and disk cache hits return without fetching from the source.
        ContentRepository.episodesForSeries(seriesMediaId).takeIf { it.isNotEmpty() }?.let { cached ->
            return@runCatchingCancellable cached
        }
        val diskCache = ContentRepository.readEpisodesCacheData(appContext, seriesMediaId)
        // A null cache and an empty item list both count as a miss and go to the source.
        if (diskCache?.items.isNullOrEmpty()) {
            return@runCatchingCancellable SourceSyncManager.fetchAndPublishSeriesEpisodes(
                appContext,
                seriesMediaId,
                activeSource,
                sourceToken,
            )
        }

        // diskCache is non-null here because isNullOrEmpty returned false.
        val cached = diskCache!!.items
        // Episodes are added on the main thread; immediate skips a redispatch when already there.
        withContext(Dispatchers.Main.immediate) {
            ContentRepository.addEpisodes(cached)
        }
        // Stale caches are refreshed; fresh caches written with an older version are rewritten.
        if (!diskCache.isFresh()) {
            SourceSyncManager.scheduleSeriesEpisodeRefresh(appContext, seriesMediaId, activeSource)
        } else if (diskCache.cacheVersion < 2) {
            // The rewrite runs on backgroundScope, so the cached list returns without waiting for
            // the write.
            SourceSyncManager.backgroundScope.launch {
                ContentRepository.saveEpisodesCache(
                    appContext,
                    seriesMediaId,
                    cached,
                    sourceToken.fingerprint,
                )
            }
        }
        cached
    }
}
