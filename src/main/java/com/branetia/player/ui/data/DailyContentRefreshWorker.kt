/*
 * Performs a scheduled background refresh using the source and policy from latestRefreshPolicy. It
 * skips the work while the app is in the foreground, when no policy exists, or when the daily
 * update is not due.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DailyContentRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        if (AppRuntimeState.foreground) return Result.success()

        val (source, policy) = applicationContext.latestRefreshPolicy() ?: return Result.success()
        if (!PlaylistUpdateStore.isDailyNinePmUpdateDue(applicationContext)) {
            return Result.success()
        }

        val requestedScope = policy.dailyScope
        val refreshed = applicationContext.runBackgroundScopedRefresh(source, requestedScope)

        // Success is recorded only when the refresh returns true; a false result returns retry
        // without recording it.
        return if (refreshed) {
            PlaylistUpdateStore.markDailyNinePmRefreshSuccess(applicationContext)
            Result.success()
        } else {
            Result.retry()
        }
    }
}
