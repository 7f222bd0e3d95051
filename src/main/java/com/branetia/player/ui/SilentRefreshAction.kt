package com.branetia.player.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.network.DeviceActivationStatus

/**
 * Holds the Compose state that the silent refresh reads and updates.
 */
class SilentRefreshAction(
    private val remote: DeviceActivationStatus,
    private val remoteGeneration: Long,
    private val context: Context,
    private val appInForegroundState: MutableState<Boolean>,
    private val isRefreshingState: MutableState<Boolean>,
    private val autoRefreshInProgressState: MutableState<Boolean>,
    private val scheduledRefreshInProgressState: MutableState<Boolean>,
    private val lastSilentRefreshAttemptMsState: MutableLongState,
    private val screenState: MutableState<AppScreen>,
    private val pendingBackgroundCatalogPublishState: MutableState<Boolean>,
    private val subscriptionStatusState: MutableState<SubscriptionStatus>
) {
    suspend operator fun invoke() {
        // Unchecked cast: remote must be DeviceActivationStatus.Activated, otherwise this throws
        // ClassCastException before any refresh work starts.
        val silentCs = (remote as DeviceActivationStatus.Activated)
            .refreshPolicy.commandScope
        // Silent work runs under the activated refresh policy's command scope and carries the
        // generation captured when this action was built.
        runSilentScheduledRefresh(
            context,
            appInForegroundState,
            isRefreshingState,
            autoRefreshInProgressState,
            scheduledRefreshInProgressState,
            lastSilentRefreshAttemptMsState,
            screenState,
            pendingBackgroundCatalogPublishState,
            subscriptionStatusState,
            commandScopeForSilentWork = silentCs,
            remoteGeneration = remoteGeneration
        )
    }
}
