/*
 * Runs as a foreground service while OfflineDownloadManager reports active downloads. Each start
 * command posts the ongoing notification and replaces the monitor coroutine. The monitor checks
 * once a second and stops the service after four idle checks in a row. On a system foreground
 * timeout it pauses all downloads and stops. onDestroy cancels the monitor and its scope.
 */
package com.branetia.player.ui.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OfflineDownloadService : Service() {
    /**
     * A SupervisorJob means a failing child coroutine does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var monitorJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        OfflineDownloadManager.initialize(applicationContext)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        // Repeated start commands cancel the earlier loop, so only one monitor runs.
        monitorJob?.cancel()
        // Stop the service after several consecutive idle seconds.
        monitorJob = scope.launch {
            var emptyTicks = 0
            while (true) {
                if (OfflineDownloadManager.hasActiveDownloads()) emptyTicks = 0 else emptyTicks += 1
                // The first check runs at once, so four idle checks at t=0, 1, 2 and 3 seconds
                // stop the service about three seconds after idling starts; any active check
                // resets the count.
                if (emptyTicks >= 4) {
                    // On N and later the flag also removes the notification; older releases use
                    // the deprecated boolean form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
                    stopSelf()
                    break
                }
                delay(1_000)
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        OfflineDownloadManager.pauseAllForSystemTimeout(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
        stopSelf(startId)
    }

    override fun onDestroy() {
        monitorJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        // Notification channels exist only from O onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_ID, "Gold App Downloads", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Offline movie and episode downloads"
        channel.setShowBadge(false)
        manager!!.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Gold App KW")
            .setContentText("Downloading for offline viewing")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "gold_offline_downloads"
        private const val NOTIFICATION_ID = 1801
    }
}
