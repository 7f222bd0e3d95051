/*
 * Enqueues DailyContentRefreshWorker as one unique periodic WorkManager job that runs about
 * hourly, and only while a network connection is available. ensureScheduled can be called on every
 * start without adding a second job.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Keeps [DailyContentRefreshWorker] enqueued as unique periodic work. The worker checks the daily
 * 9 PM slot itself, so an hourly run refreshes soon after the slot and catches up after a late start.
 */
object ContentRefreshScheduler {
    /**
     * Any later cancel or status query for this job has to use this same unique name.
     */
    const val WORK_NAME = "daily_content_refresh"

    fun ensureScheduled(context: Context) {
        // Periodic work runs once somewhere within each one-hour period, not at fixed clock times,
        // so the worker's own slot check decides what a run does.
        val request = PeriodicWorkRequestBuilder<DailyContentRefreshWorker>(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled run in place on every launch.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
