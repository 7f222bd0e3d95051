/*
 * Queues a resume row as pending, waits delayMs, flushes pending rows, then removes its contentKey
 * from pendingJobs.
 */
package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.CloudResumeEntry
import kotlinx.coroutines.delay

internal suspend fun queueProgressAfterDelay(app: Context, row: CloudResumeEntry, delayMs: Long) {
    CloudResumeStore.putPending(app, row)
    delay(delayMs)
    CloudResumeStore.flushPending(app)
    CloudResumeStore.pendingJobs.remove(row.contentKey)
}
