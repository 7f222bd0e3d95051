package com.branetia.player.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.util.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

/**
 * Runs one forced remote config refresh. Any failure other than cancellation is swallowed, so
 * callers never see a refresh error.
 */
private suspend fun remoteRefreshJob(
    context: Context,
    identity: DeviceIdentity,
    lastRemoteRefreshRequestMs: MutableLongState,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    contentRefreshPolicy: MutableState<ContentRefreshConfig?>,
    sportsFeedMutex: Mutex,
    lastSportsFetchElapsedMs: MutableLongState,
    lastSportsFetchDeviceDay: MutableState<String>
) {
    try {
        refreshRemoteHomeConfig(
            context = context,
            identity = identity,
            lastRemoteRefreshRequestMs = lastRemoteRefreshRequestMs,
            remoteUiConfig = remoteUiConfig,
            contentRefreshPolicy = contentRefreshPolicy,
            sportsFeedMutex = sportsFeedMutex,
            lastSportsFetchElapsedMs = lastSportsFetchElapsedMs,
            lastSportsFetchDeviceDay = lastSportsFetchDeviceDay,
            force = true
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still stops the caller; the general Exception catch
        // below would otherwise absorb it.
        throw e
    } catch (e: Exception) {
        // Refresh failures are ignored; cancellation is propagated.
    }
}
