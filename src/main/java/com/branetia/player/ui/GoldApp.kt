package com.branetia.player.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.SportsFeedStore
import com.branetia.player.ui.data.deviceDayKey
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.DeviceIdentity
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val SPORTS_FEED_MIN_INTERVAL_MS = 1_500L

@Composable
fun GoldApp() {
    val context = LocalContext.current.applicationContext

    val sportsFeedMutex = remember { Mutex() }
    val lastSportsFetchElapsedMs = remember { mutableLongStateOf(0L) }
    var lastSportsFetchDeviceDay by remember { mutableStateOf("") }

    val identity = remember(context) { DeviceIdentity(context) }

    // Fetches the sports feed (throttled unless forced), merges it with the stored history
    // and publishes it, then records the device day of this fetch.
    suspend fun refreshSportsFeedOnly(force: Boolean = false) {
        // Holding the lock across the check and the fetch makes a second caller within the
        // interval see the new stamp and skip.
        sportsFeedMutex.withLock {
            val nowElapsed = SystemClock.elapsedRealtime()
            if (force || nowElapsed - lastSportsFetchElapsedMs.longValue >= SPORTS_FEED_MIN_INTERVAL_MS) {
                // Stamped before the request, so a fetch that returns null still blocks another
                // unforced attempt for 1.5 s.
                lastSportsFetchElapsedMs.longValue = nowElapsed
                // The offset for the current instant, including daylight saving, in minutes; UTC+3
                // gives 10_800_000 ms / 60_000 = 180.
                val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
                GoldApiClient.sportsFeed(identity.deviceId, identity.key, offsetMinutes)?.also { feed ->
                    val cached = withContext(Dispatchers.IO) {
                        SportsFeedStore.mergeWithHistory(context, feed)
                    }
                    ContentRepository.setRemoteHomeContent(sports = cached)
                    // Only set after a non-null feed has been published.
                    lastSportsFetchDeviceDay = deviceDayKey(System.currentTimeMillis())
                }
            }
        }
    }
}
