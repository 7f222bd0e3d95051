/*
 * Queues a movie or episode with the offline manager and, if the enqueue fails, shows a short
 * toast with the failure message or a fixed fallback text.
 */
package com.branetia.player.ui.screens

import android.content.Context
import android.widget.Toast
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.OfflineDownloadManager

/** Queues a movie or an episode for offline viewing; a refusal (channel, manifest, low storage) is shown. */
fun enqueueOfflineDownload(context: Context, item: MediaContent) {
    OfflineDownloadManager.enqueue(context, item).onFailure {
        Toast.makeText(context, it.message ?: "Download failed", Toast.LENGTH_SHORT).show()
    }
}
