package com.branetia.player.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.ContentRefreshScope
import com.branetia.player.ui.data.PlaylistUpdateStore
import com.branetia.player.ui.data.SourceSession
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.data.SubscriptionStatusResolver
import com.branetia.player.ui.data.stableSourceFingerprint

/**
 * 5 × 60 × 1000 = 300,000 ms.
 */
private const val SilentRefreshMinIntervalMs = 5 * 60 * 1000L

private suspend fun runSilentScheduledRefresh(
    context: Context,
    appInForeground: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    autoRefreshInProgress: MutableState<Boolean>,
    scheduledRefreshInProgress: MutableState<Boolean>,
    lastSilentRefreshAttemptMs: MutableLongState,
    screen: MutableState<AppScreen>,
    pendingBackgroundCatalogPublish: MutableState<Boolean>,
    subscriptionStatus: MutableState<SubscriptionStatus>,
    refreshScope: ContentRefreshScope,
    commandGeneration: Long? = null,
    dailyCheckpoint: Boolean = false,
    extraCheckpoint: Boolean = false,
    forceNow: Boolean = false,
): Boolean {
    // Any running refresh or an inactive app skips this run, returning false with no state
    // changed.
    if (!appInForeground.value) return false
    if (!ActivationStore.isActivated(context)) return false
    if (isRefreshing.value) return false
    if (autoRefreshInProgress.value) return false
    if (scheduledRefreshInProgress.value) return false
    val nowMs = System.currentTimeMillis()
    // Throttle silent refreshes unless forced or triggered by a remote command.
    if (!forceNow && commandGeneration == null &&
        nowMs - lastSilentRefreshAttemptMs.longValue < SilentRefreshMinIntervalMs) return false
    // The attempt time is stored before syncing, so a failed or abandoned run still holds off the
    // next unforced refresh for five minutes.
    lastSilentRefreshAttemptMs.longValue = nowMs
    scheduledRefreshInProgress.value = true
    try {
        val source = ActivationStore.source(context)
        val onPlayer = screen.value is AppScreen.Player
        val capturedSource = source
        val result = SourceSyncManager.sync(
            context,
            capturedSource,
            true,
            !onPlayer,
            refreshScope,
        )
        // Skip all bookkeeping if the sync failed or the active source changed while it ran.
        if (!result.isSuccess || SourceSession.currentFingerprint() != stableSourceFingerprint(capturedSource)) return false
        if (onPlayer) pendingBackgroundCatalogPublish.value = true
        val refreshedAtMs = System.currentTimeMillis()
        PlaylistUpdateStore.markSuccessfulSync(context, refreshedAtMs)
        if (dailyCheckpoint) PlaylistUpdateStore.markDailyNinePmRefreshSuccess(context, refreshedAtMs)
        if (extraCheckpoint) PlaylistUpdateStore.markExtraRefreshSuccess(context, refreshedAtMs)
        // Reached only after a successful sync, so a failed run leaves the remote command
        // unmarked.
        commandGeneration?.let { PlaylistUpdateStore.markRemoteCommandHandled(context, it) }
        result.getOrNull()?.expiresAtEpochSeconds?.let { expiry ->
            if (SourceSession.currentFingerprint() == stableSourceFingerprint(capturedSource)) {
                ActivationStore.saveExpiry(context, expiry)
                subscriptionStatus.value = SubscriptionStatusResolver.fromExpiry(expiry, "source")
            }
        }
        return true
    } finally {
        // Cleared in finally so a failure or cancellation never leaves later refreshes blocked.
        scheduledRefreshInProgress.value = false
    }
}
