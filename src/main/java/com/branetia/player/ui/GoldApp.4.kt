package com.branetia.player.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.PlaylistUpdateStore
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SourceSession
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.data.SubscriptionStatusResolver
import com.branetia.player.ui.data.stableSourceFingerprint
import com.branetia.player.ui.device.RemoteInputBus
import com.branetia.player.ui.util.AppLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Opens [next] and pushes the current screen onto the back stack. Player and details screens
// whose content type is disabled by the remote config fall back to that type's catalog.
private fun navigate(
    focusManager: androidx.compose.ui.focus.FocusManager,
    backStack: SnapshotStateList<AppScreen>,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    screen: MutableState<AppScreen>,
    next: AppScreen,
) {
    val destinationType = when (next) {
        is AppScreen.Player -> ContentRepository.find(next.mediaId)?.type
        is AppScreen.Details -> ContentRepository.find(next.mediaId)?.type
        else -> null
    }

    val destinationAllowed = when (destinationType) {
        ContentType.LIVE      -> currentRemoteUiConfig(remoteUiConfig).features.liveTvEnabled
        ContentType.MOVIE     -> currentRemoteUiConfig(remoteUiConfig).features.moviesEnabled
        ContentType.SERIES    -> currentRemoteUiConfig(remoteUiConfig).features.seriesEnabled
        // Screens without a media id, and ids that the repository cannot find, are always allowed.
        null                  -> true
    }

    // The catalog replaces the current screen without pushing onto the back stack.
    if (!destinationAllowed && destinationType != null) {
        setScreen(screen, AppScreen.Catalog(destinationType))
        return
    }

    RemoteInputBus.clearAllInterceptors()
    focusManager.clearFocus(force = true)
    // Opening the screen already shown leaves the back stack unchanged.
    if (currentScreen(screen) != next) backStack.add(currentScreen(screen))
    setScreen(screen, next)
}

fun goBack(
    focusManager: androidx.compose.ui.focus.FocusManager,
    backStack: SnapshotStateList<AppScreen>,
    screen: MutableState<AppScreen>,
    exitDialog: MutableState<Boolean>,
) {
    RemoteInputBus.clearAllInterceptors()
    focusManager.clearFocus(force = true)
    if (backStack.isNotEmpty()) {
        setScreen(screen, backStack.removeAt(backStack.lastIndex))
    } else if (currentScreen(screen) == AppScreen.Home || currentScreen(screen) == AppScreen.Profiles) {
        setExitDialog(exitDialog, true)
    } else {
        setScreen(screen, AppScreen.Home)
    }
}

fun refreshContent(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    systemArabic: Boolean,
    context: android.content.Context,
    language: MutableState<AppLanguage>,
    refreshMessage: MutableState<String?>,
    identity: com.branetia.player.ui.util.DeviceIdentity,
    lastRemoteRefreshRequestMs: MutableLongState,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    contentRefreshPolicy: MutableState<ContentRefreshConfig>,
    sportsFeedMutex: Mutex,
    lastSportsFetchElapsedMs: MutableLongState,
    lastSportsFetchDeviceDay: MutableState<String>,
    foregroundRefreshRequested: MutableState<Boolean>,
    subscriptionStatus: MutableState<SubscriptionStatus>,
) {
    // A call made while a refresh is running returns without doing anything.
    if (refreshingNow(isRefreshing)) return
    setRefreshing(isRefreshing, true)
    scope.launch {
        val ar2 = if (currentLanguage(language) == AppLanguage.ARABIC ||
            (currentLanguage(language) == AppLanguage.AUTO && systemArabic)
        ) "جاري التحديث…" else "Updating…"
        setRefreshMessage(refreshMessage, ar2)

        // The remote UI refresh runs alongside the source sync as a child of this coroutine.
        val remoteRefreshTask = launch {
            refreshRemoteUi(
                context     = context,
                identity    = identity,
                lastRequest = lastRemoteRefreshRequestMs,
                remoteUiConfig = remoteUiConfig,
                contentRefreshPolicy = contentRefreshPolicy,
                sportsFeedMutex = sportsFeedMutex,
                lastSportsFetchElapsedMs = lastSportsFetchElapsedMs,
                lastSportsFetchDeviceDay = lastSportsFetchDeviceDay,
            )
        }

        try {
            // Sync the activated source
            if (ActivationStore.isActivated(context)) {
                val source = ActivationStore.source(context)
                val result = SourceSyncManager.sync(
                    ctx = context,
                    source = source,
                    forceRebuild = true,
                    onProgress = syncProgress(systemArabic, language, refreshMessage),
                )
                // A sync can succeed while the active session has moved to another source, so a
                // fingerprint mismatch is reported as a failure and none of the success
                // bookkeeping runs.
                if (!result.isSuccess || SourceSession.currentFingerprint() != stableSourceFingerprint(source)) {
                    val ar3 = if (currentLanguage(language) == AppLanguage.ARABIC || (currentLanguage(language) == AppLanguage.AUTO && systemArabic)) "فشل التحديث — حاول مرة أخرى" else "Update failed — try again"
                    setRefreshMessage(refreshMessage, ar3)
                } else {
                    // The foreground request is cleared only after a successful sync, so a failed
                    // attempt leaves it pending.
                    setForegroundRefreshRequested(foregroundRefreshRequested, false)
                    PlaylistUpdateStore.markSuccessfulSync(context)
                    PlaylistUpdateStore.markExtraRefreshSuccess(context)
                    // Expiry is stored only when positive and the session still matches the synced
                    // source.
                    result.getOrNull()?.expiresAtEpochSeconds?.let { expiresAt ->
                        if (expiresAt > 0L && SourceSession.currentFingerprint() == stableSourceFingerprint(source)) {
                            ActivationStore.saveExpiry(context, expiresAt)
                        }
                    }
                    // The status is read from the stored source, after any new expiry has been
                    // saved.
                    val status = SubscriptionStatusResolver.resolve(ActivationStore.source(context))
                    setSubscriptionStatus(subscriptionStatus, status)

                    val ar4 = if (currentLanguage(language) == AppLanguage.ARABIC || (currentLanguage(language) == AppLanguage.AUTO && systemArabic)) "تم التحديث ✓" else "Updated ✓"
                    setRefreshMessage(refreshMessage, ar4)
                }
            }
        } finally {
            // Runs on success, failure or cancellation, and waits for the remote UI refresh so the
            // refreshing flag clears only after both tasks end.
            remoteRefreshTask.join()
            setRefreshing(isRefreshing, false)
        }
        // The final message, or the plain "Updating…" text when no source is activated, stays for
        // 2.6 s and is then cleared.
        delay(2600)
        setRefreshMessage(refreshMessage, null)
    }
}
