package com.branetia.player.ui.data

import kotlinx.coroutines.CoroutineScope

private class SyncDownloadedTask(
    private val source: SourceConfig,
    private val effectiveScope: ContentRefreshScope,
    private val onProgress: suspend (SourceSyncManager.SyncProgress) -> Unit,
    private val sourceToken: SourceSession.Token,
) {
    /**
     * Both source types send progress through report with the captured token. Adding a SourceType
     * value needs a branch here, because this when is used as an expression.
     */
    suspend operator fun invoke(scope: CoroutineScope): SourceSyncManager.BuildResult =
        when (source.type) {
            SourceType.XTREAM -> SourceSyncManager.syncXtream(
                source,
                { progress, message ->
                    report(onProgress, sourceToken, progress, message)
                },
                effectiveScope,
            )
            SourceType.M3U -> SourceSyncManager.syncM3u(
                source,
                { progress, message ->
                    report(onProgress, sourceToken, progress, message)
                },
                effectiveScope,
            )
            // With no source configured, this throws IllegalStateException instead of returning an
            // empty result.
            SourceType.NONE -> error("No source configured")
        }
}
