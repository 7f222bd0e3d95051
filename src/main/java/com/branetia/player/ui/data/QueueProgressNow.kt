/*
 * Queues a resume row and flushes pending rows at once, but only if the profile refresh succeeds.
 */
package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.CloudResumeEntry

internal suspend fun queueProgressNow(app: Context, row: CloudResumeEntry) {
    CloudResumeStore.putPending(app, row)
    if (CloudResumeStore.refreshProfile(app)) CloudResumeStore.flushPending(app)
}
