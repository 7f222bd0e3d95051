package com.branetia.player.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.AppRuntimeState
import com.branetia.player.ui.data.AppSettingsStore
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.MessageInboxStore
import com.branetia.player.ui.data.PlaylistUpdateStore
import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteHomeStore
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.RemoteHomeContent
import com.branetia.player.ui.util.DeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

suspend fun refreshRemoteHomeConfig(
    context: Context,
    identity: DeviceIdentity,
    lastRemoteRefreshRequestMs: MutableLongState,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    contentRefreshPolicy: MutableState<ContentRefreshConfig>,
    sportsFeedMutex: Mutex,
    lastSportsFetchElapsedMs: MutableLongState,
    lastSportsFetchDeviceDay: MutableState<String>,
    force: Boolean = false,
) {
    // When not activated, nothing is refreshed, including the sports feed.
    if (!ActivationStore.isActivated(context)) return
    val now = SystemClock.elapsedRealtime()
    // Throttle non-forced refreshes that arrive in quick succession.
    if (!force && now - lastRemoteRefreshRequestMs.longValue < 1_500L) return
    // The timestamp is stored before the network call, so requests arriving while a fetch is in
    // flight are also throttled, and a failed fetch still counts as a request.
    lastRemoteRefreshRequestMs.longValue = now

    val arabic = AppSettingsStore.isArabicUi(context)
    val remote: RemoteHomeContent? =
        GoldApiClient.remoteHomeContent(identity.deviceId, identity.key, if (arabic) "ar" else "en")
    if (remote != null) {
        ContentRepository.setRemoteHomeContent(remote.announcements)
        remote.announcements?.let { MessageInboxStore.merge(context, it) }
        val remoteConfig = remote.config
        // A response without config leaves the current UI config and refresh policy untouched.
        if (remoteConfig != null) {
            RemoteRuntimeSettings.apply(remoteConfig.runtime)
            remoteUiConfig.value = remoteConfig
            contentRefreshPolicy.value = remoteConfig.contentRefresh
            // In-memory state is updated first; only the disk write is moved to the IO dispatcher.
            withContext(Dispatchers.IO) {
                RemoteConfigStore.save(context, remoteConfig)
            }
        }
        withContext(Dispatchers.IO) {
            // Saves the repository's announcements as they stand after the update above.
            RemoteHomeStore.save(context, ContentRepository.announcements, emptyList())
        }
    }
    // The sports feed refresh runs even when the home content fetch returned null.
    refreshSportsFeedOnly(
        sportsFeedMutex = sportsFeedMutex,
        identity = identity,
        lastSportsFetchElapsedMs = lastSportsFetchElapsedMs,
        context = context,
        lastSportsFetchDeviceDay = lastSportsFetchDeviceDay,
        force = force,
    )
}

private fun handleForegroundEvent(
    seenInitialForegroundStart: BooleanArray,
    context: Context,
    appInForeground: MutableState<Boolean>,
    foregroundRefreshRequested: MutableState<Boolean>,
    owner: androidx.lifecycle.LifecycleOwner,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            appInForeground.value = true
            AppRuntimeState.setForeground(true)
            // The array is a mutable flag kept across events: the first ON_START never requests a
            // refresh, and only later returns to the foreground can.
            if (!seenInitialForegroundStart[0]) {
                seenInitialForegroundStart[0] = true
            } else if (ActivationStore.isActivated(context) &&
                PlaylistUpdateStore.isAutoUpdateOnLaunchDue(context)
            ) {
                foregroundRefreshRequested.value = true
            }
        }

        Lifecycle.Event.ON_STOP -> {
            appInForeground.value = false
            AppRuntimeState.setForeground(false)
        }

        else -> Unit
    }
}
