package com.branetia.player.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.ContentRefreshScope
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.DeviceMaintenanceStore
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.network.DeviceMaintenanceAction
import com.branetia.player.ui.network.DeviceMaintenanceCommand
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.DeviceIdentity

// Handles a remote maintenance command: acknowledges it, runs the matching local action,
// and clears the in-progress flag afterwards.
private suspend fun handleRemoteMaintenance(
    context: Context,
    identity: DeviceIdentity,
    backStack: SnapshotStateList<AppScreen>,
    maintenanceInProgress: MutableState<Boolean>,
    screen: MutableState<AppScreen>,
    activationRevision: MutableIntState,
    contentRefreshPolicy: MutableState<ContentRefreshConfig>,
    appInForeground: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    autoRefreshInProgress: MutableState<Boolean>,
    scheduledRefreshInProgress: MutableState<Boolean>,
    lastSilentRefreshAttemptMs: MutableLongState,
    pendingBackgroundCatalogPublish: MutableState<Boolean>,
    subscriptionStatus: MutableState<SubscriptionStatus>,
    command: DeviceMaintenanceCommand
): Boolean {
    // Non-positive generations are rejected, and so is a command that arrives while another is
    // still running; both return false without acknowledging.
    if (command.generation <= 0L || maintenanceInProgress.value) return false

    val handledGeneration = DeviceMaintenanceStore.lastHandledGeneration(context)
    // An already handled generation is acknowledged again without rerunning its action, so a lost
    // acknowledgement is repaired on redelivery.
    if (handledGeneration >= command.generation) {
        GoldApiClient.acknowledgeMaintenance(identity.deviceId, identity.key, command)
        return true
    }

    maintenanceInProgress.value = true
    try {
        // A full reset is acknowledged first; if that fails, nothing is marked or wiped, so the
        // same command can run again later.
        if (command.action == DeviceMaintenanceAction.FULL_RESET) {
            val acknowledged = GoldApiClient.acknowledgeMaintenance(identity.deviceId, identity.key, command)
            if (!acknowledged) return false
            DeviceMaintenanceStore.markHandled(context, command.generation)
            DeviceMaintenanceStore.fullLocalReset(context)
            backStack.clear()
            screen.value = AppScreen.Activate
            // The counter changes even when the screen was already Activate.
            activationRevision.intValue += 1
            return true
        }

        val executed = when (command.action) {
            // Unreachable after the branch above; listed so the when stays exhaustive.
            DeviceMaintenanceAction.FULL_RESET -> false
            DeviceMaintenanceAction.REFRESH_CONTENT -> runSilentScheduledRefresh(
                context = context,
                appInForeground = appInForeground,
                isRefreshing = isRefreshing,
                autoRefreshInProgress = autoRefreshInProgress,
                scheduledRefreshInProgress = scheduledRefreshInProgress,
                lastSilentRefreshAttemptMs = lastSilentRefreshAttemptMs,
                activeScreen = screen,
                pendingBackgroundCatalogPublish = pendingBackgroundCatalogPublish,
                subscriptionStatus = subscriptionStatus,
                scope = contentRefreshPolicy.value.commandScope,
                force = true
            )
            DeviceMaintenanceAction.CLEAR_CACHE -> {
                DeviceMaintenanceStore.clearTransientCaches(context)
                true
            }
            DeviceMaintenanceAction.RESET_LIBRARY -> {
                ContentRepository.clearCacheAsync(context)
                runSilentScheduledRefresh(
                    context = context,
                    appInForeground = appInForeground,
                    isRefreshing = isRefreshing,
                    autoRefreshInProgress = autoRefreshInProgress,
                    scheduledRefreshInProgress = scheduledRefreshInProgress,
                    lastSilentRefreshAttemptMs = lastSilentRefreshAttemptMs,
                    activeScreen = screen,
                    pendingBackgroundCatalogPublish = pendingBackgroundCatalogPublish,
                    subscriptionStatus = subscriptionStatus,
                    scope = ContentRefreshScope.ALL,
                    force = true
                )
            }
            DeviceMaintenanceAction.FORCE_RESYNC -> runSilentScheduledRefresh(
                context = context,
                appInForeground = appInForeground,
                isRefreshing = isRefreshing,
                autoRefreshInProgress = autoRefreshInProgress,
                scheduledRefreshInProgress = scheduledRefreshInProgress,
                lastSilentRefreshAttemptMs = lastSilentRefreshAttemptMs,
                activeScreen = screen,
                pendingBackgroundCatalogPublish = pendingBackgroundCatalogPublish,
                subscriptionStatus = subscriptionStatus,
                scope = ContentRefreshScope.ALL,
                force = true
            )
            DeviceMaintenanceAction.UNKNOWN -> false
        }

        // On failure the generation stays unmarked and unacknowledged, leaving it open for a
        // retry.
        if (!executed) return false
        // Marking comes before the acknowledgement, whose result is ignored; if it fails, the next
        // delivery takes the re-acknowledge path above.
        DeviceMaintenanceStore.markHandled(context, command.generation)
        GoldApiClient.acknowledgeMaintenance(identity.deviceId, identity.key, command)
        return true
    } finally {
        // Runs on every return and on exceptions, so a failed action never leaves later commands
        // blocked.
        maintenanceInProgress.value = false
    }
}
