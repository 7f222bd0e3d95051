package com.branetia.player.ui.data

import android.content.Context

import java.util.concurrent.CancellationException

internal class SourceSyncManagerScheduleSeriesEpisodeRefreshJob1(
    private val context: Context,
    private val seriesMediaId: String,
    private val source: SourceConfig,
    private val sourceToken: SourceSession.Token,
) {
    suspend fun execute() {
        try {
            SourceSyncManager.fetchAndPublishSeriesEpisodes(context, seriesMediaId, source, sourceToken)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // Episode loading is best effort; cancellation is rethrown above.
        }
    }
}
