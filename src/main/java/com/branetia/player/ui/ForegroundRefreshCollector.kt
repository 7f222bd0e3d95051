/*
 * Runs a delayed, forced source sync when a foreground refresh is requested, but only while the
 * app stays on the home screen in the foreground. emit receives the triple (requested, syncing,
 * auto-refreshing) and checks it against the activation state. It waits, then launches the sync in
 * scope and polls it, cancelling if conditions change. After a successful sync of the
 * still-current source it records the sync and expiry. The shared Compose flags coordinate with
 * the UI.
 */
package com.branetia.player.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.PlaylistUpdateStore
import com.branetia.player.ui.data.SourceSession
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.data.SubscriptionStatusResolver
import com.branetia.player.ui.data.stableSourceFingerprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ForegroundRefreshCollector(
    private val context: Context,
    private val scope: CoroutineScope,
    private val foregroundRefreshRequested: MutableState<Boolean>,
    private val autoRefreshInProgress: MutableState<Boolean>,
    private val screen: MutableState<AppScreen>,
    private val appInForeground: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val subscriptionStatus: MutableState<SubscriptionStatus>
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val requested = value.first
        val isSyncing = value.second
        val isAutoRefreshing = value.third
        // Nothing happens unless a request is pending, no other sync or auto refresh is running,
        // and the app is activated.
        if (!requested || isSyncing || isAutoRefreshing || !ActivationStore.isActivated(context)) return
        // Clearing the request first keeps later emissions from starting a second run; it is set
        // back to true wherever the run is abandoned.
        foregroundRefreshRequested.value = false
        autoRefreshInProgress.value = true
        var synced = false
        try {
            delay(90_000)
            // After the 90-second wait, leaving home, going to the background or a manual refresh
            // re-arms the request instead of syncing.
            if (screen.value != AppScreen.Home || !appInForeground.value || isRefreshing.value) {
                foregroundRefreshRequested.value = true
                return
            }
            val activeSource = ActivationStore.source(context)
            var recoveryResult: Result<SourceSyncManager.SyncSummary>? = null
            // The sync runs as its own job so the loop below can cancel it.
            val recoveryJob = scope.launch { recoveryResult = SourceSyncManager.sync(context, activeSource, force = true) }
            // Poll until the sync finishes; abort it if the home screen is left or a manual refresh starts.
            while (recoveryJob.isActive) {
                delay(250)
                if (screen.value != AppScreen.Home || !appInForeground.value || isRefreshing.value) {
                    recoveryJob.cancel()
                    foregroundRefreshRequested.value = true
                    break
                }
            }
            // Waits for a cancelled job to finish. Cancellation leaves recoveryResult null, so
            // nothing is recorded.
            recoveryJob.join()
            val result = recoveryResult
            // Only counts if the session still points at the source that was synced, not one
            // switched to meanwhile.
            if (result?.isSuccess == true && SourceSession.currentFingerprint() == activeSource.stableSourceFingerprint()) {
                synced = true
                PlaylistUpdateStore.markSuccessfulSync(context)
                PlaylistUpdateStore.markExtraRefreshSuccess(context)
                result.getOrNull()?.expiresAtEpochSeconds?.let { expiry ->
                    if (SourceSession.currentFingerprint() == activeSource.stableSourceFingerprint()) {
                        ActivationStore.saveExpiry(context, expiry)
                        subscriptionStatus.value = SubscriptionStatusResolver.fromExpiry(expiry, "source")
                    }
                }
            }
        } finally {
            // A failed sync leaves the request false as cleared above; an abandoned run left it
            // true.
            if (synced) foregroundRefreshRequested.value = false
            autoRefreshInProgress.value = false
        }
    }
}
