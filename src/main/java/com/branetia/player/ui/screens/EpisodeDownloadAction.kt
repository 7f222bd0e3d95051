/*
 * Turns an episode's offline download state into one click action: do nothing, enqueue a new
 * download, or resume an existing one.
 */
package com.branetia.player.ui.screens

import android.content.Context

import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.OfflineDownloadManager

internal class EpisodeDownloadAction(
    private val epDownloadState: OfflineDownloadManager.State?,
    private val context: Context,
    private val episode: MediaContent,
) : () -> Unit {
    override fun invoke() {
        when (epDownloadState) {
            OfflineDownloadManager.State.COMPLETED,
            OfflineDownloadManager.State.DOWNLOADING,
            OfflineDownloadManager.State.QUEUED,
            OfflineDownloadManager.State.WAITING_FOR_NETWORK,
            -> { }

            // A null state means no download record exists yet, so one is started rather than
            // resumed.
            null -> enqueueOfflineDownload(context, episode)

            OfflineDownloadManager.State.PAUSED,
            OfflineDownloadManager.State.FAILED,
            -> OfflineDownloadManager.resume(context, episode.id)
        }
    }
}
