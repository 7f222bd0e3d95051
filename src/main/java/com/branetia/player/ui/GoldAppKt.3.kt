package com.branetia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.util.AppLanguage

// Read and write accessors for the Compose state held by the app's main screen.

private fun getSavedScreenToken(savedScreenTokenState: MutableState<String>): String =
    savedScreenTokenState.value

/**
 * These setters write straight to snapshot state, so composables that read the value recompose.
 * With the default structural equality policy, writing an equal value triggers nothing.
 */
private fun setSavedScreenToken(savedScreenTokenState: MutableState<String>, value: String) {
    savedScreenTokenState.value = value
}

private fun getSavedBackStackTokenBlob(savedBackStackTokenBlobState: MutableState<String>): String =
    savedBackStackTokenBlobState.value

private fun setSavedBackStackTokenBlob(savedBackStackTokenBlobState: MutableState<String>, value: String) {
    savedBackStackTokenBlobState.value = value
}

/**
 * Accessors marked internal are reached from other files in this module. The private ones can only
 * be used from inside this file.
 */
internal fun getScreen(screenState: MutableState<AppScreen>): AppScreen =
    screenState.value

internal fun setScreen(screenState: MutableState<AppScreen>, value: AppScreen) {
    screenState.value = value
}

private fun getProfileChosenThisLaunch(profileChosenThisLaunchState: MutableState<Boolean>): Boolean =
    profileChosenThisLaunchState.value

private fun setProfileChosenThisLaunch(profileChosenThisLaunchState: MutableState<Boolean>, value: Boolean) {
    profileChosenThisLaunchState.value = value
}

// Stores the current screen and the whole back stack as tokens, the stack joined by a record separator.
private fun saveBackStackTokens(
    backStack: SnapshotStateList<AppScreen>,
    screenState: MutableState<AppScreen>,
    savedScreenTokenState: MutableState<String>,
    savedBackStackTokenBlobState: MutableState<String>,
) {
        // The current screen is saved on its own, apart from the joined stack, so it is kept even
        // when the stack does not include it.
        setSavedScreenToken(savedScreenTokenState, getScreen(screenState).savedToken())
        // Tokens are joined with U+001E, the ASCII record separator, so no single token may
        // contain that character or the stack will not split back into the same entries. An empty
        // back stack is stored as an empty string.
        setSavedBackStackTokenBlob(savedBackStackTokenBlobState, backStack.joinToString("\u001e") { it.savedToken() })
    }

private fun getExitDialog(exitDialogState: MutableState<Boolean>): Boolean =
    exitDialogState.value

private fun setExitDialog(exitDialogState: MutableState<Boolean>, value: Boolean) {
    exitDialogState.value = value
}

/**
 * MutableIntState keeps the count as a primitive Int, so each tap does not box a new object.
 */
private fun getStartupBackTapCount(startupBackTapCountState: MutableIntState): Int =
    startupBackTapCountState.intValue

/**
 * No bounds or reset check is made here; the caller decides when the count goes back to zero.
 */
private fun setStartupBackTapCount(startupBackTapCountState: MutableIntState, value: Int) {
    startupBackTapCountState.intValue = value
}

private fun getStartupLastBackTapMs(startupLastBackTapMsState: MutableLongState): Long =
    startupLastBackTapMsState.longValue

/**
 * MutableLongState holds the millisecond value unboxed; the value is stored as given, with no
 * check against the current time.
 */
private fun setStartupLastBackTapMs(startupLastBackTapMsState: MutableLongState, value: Long) {
    startupLastBackTapMsState.longValue = value
}

private fun getHomeTheme(homeThemeState: MutableState<HomeTheme>): HomeTheme =
    homeThemeState.value

private fun setHomeTheme(homeThemeState: MutableState<HomeTheme>, value: HomeTheme) {
    homeThemeState.value = value
}

internal fun getLanguage(languageState: MutableState<AppLanguage>): AppLanguage =
    languageState.value

private fun setLanguage(languageState: MutableState<AppLanguage>, value: AppLanguage) {
    languageState.value = value
}

private fun getPlaybackMode(playbackModeState: MutableState<PlaybackMode>): PlaybackMode =
    playbackModeState.value

private fun setPlaybackMode(playbackModeState: MutableState<PlaybackMode>, value: PlaybackMode) {
    playbackModeState.value = value
}

internal fun getIsRefreshing(isRefreshingState: MutableState<Boolean>): Boolean =
    isRefreshingState.value

private fun setIsRefreshing(isRefreshingState: MutableState<Boolean>, value: Boolean) {
    isRefreshingState.value = value
}

private fun getAutoRefreshInProgress(autoRefreshInProgressState: MutableState<Boolean>): Boolean =
    autoRefreshInProgressState.value

internal fun setAutoRefreshInProgress(autoRefreshInProgressState: MutableState<Boolean>, value: Boolean) {
    // This write is internal so that refresh code in other files can set and clear the flag. Only
    // this file can read it back, through the private getter.
    autoRefreshInProgressState.value = value
}

private fun getActivationRevision(activationRevisionState: MutableIntState): Int =
    activationRevisionState.intValue

private fun setActivationRevision(activationRevisionState: MutableIntState, value: Int) {
    activationRevisionState.intValue = value
}

private fun getCloudRestoreSlot(cloudRestoreSlotState: MutableState<String>): String =
    cloudRestoreSlotState.value

private fun setCloudRestoreSlot(cloudRestoreSlotState: MutableState<String>, value: String) {
    cloudRestoreSlotState.value = value
}

private fun getLastHomeCloudRefreshAtMs(lastHomeCloudRefreshAtMsState: MutableLongState): Long =
    lastHomeCloudRefreshAtMsState.longValue

private fun setLastHomeCloudRefreshAtMs(lastHomeCloudRefreshAtMsState: MutableLongState, value: Long) {
    lastHomeCloudRefreshAtMsState.longValue = value
}

private fun getLastHomeCloudRefreshSlot(lastHomeCloudRefreshSlotState: MutableState<String>): String =
    lastHomeCloudRefreshSlotState.value

private fun setLastHomeCloudRefreshSlot(lastHomeCloudRefreshSlotState: MutableState<String>, value: String) {
    lastHomeCloudRefreshSlotState.value = value
}

private fun getSubscriptionStatus(subscriptionStatusState: MutableState<SubscriptionStatus>): SubscriptionStatus =
    subscriptionStatusState.value

/**
 * Internal, so code outside this file can push a new status into the screen state.
 */
internal fun setSubscriptionStatus(subscriptionStatusState: MutableState<SubscriptionStatus>, value: SubscriptionStatus) {
    subscriptionStatusState.value = value
}

private fun getRenewalDialog(renewalDialogState: MutableState<Boolean>): Boolean =
    renewalDialogState.value

private fun setRenewalDialog(renewalDialogState: MutableState<Boolean>, value: Boolean) {
    renewalDialogState.value = value
}

private fun getRenewalPromptedThisLaunch(renewalPromptedThisLaunchState: MutableState<Boolean>): Boolean =
    renewalPromptedThisLaunchState.value

private fun setRenewalPromptedThisLaunch(renewalPromptedThisLaunchState: MutableState<Boolean>, value: Boolean) {
    renewalPromptedThisLaunchState.value = value
}

private fun getAppUpdateDialog(appUpdateDialogState: MutableState<AppUpdateConfig>): AppUpdateConfig =
    appUpdateDialogState.value

private fun setAppUpdateDialog(appUpdateDialogState: MutableState<AppUpdateConfig>, value: AppUpdateConfig) {
    appUpdateDialogState.value = value
}

private fun getSyncProgress(syncProgressState: MutableIntState): Int =
    syncProgressState.intValue

/**
 * No clamping happens here, so the caller must keep the value inside whatever range the progress
 * display expects.
 */
internal fun setSyncProgress(syncProgressState: MutableIntState, value: Int) {
    syncProgressState.intValue = value
}

private fun getSyncStage(syncStageState: MutableState<String>): String =
    syncStageState.value

internal fun setSyncStage(syncStageState: MutableState<String>, value: String) {
    syncStageState.value = value
}

private fun getStartupStage(startupStageState: MutableState<String>): String =
    startupStageState.value

private fun setStartupStage(startupStageState: MutableState<String>, value: String) {
    startupStageState.value = value
}

private fun getSyncError(syncErrorState: MutableState<String>): String =
    syncErrorState.value

private fun setSyncError(syncErrorState: MutableState<String>, value: String) {
    syncErrorState.value = value
}

internal fun getSyncAttempt(syncAttemptState: MutableIntState): Int =
    syncAttemptState.intValue

/**
 * The attempt count is stored as passed; the caller does any incrementing and enforces any limit.
 */
internal fun setSyncAttempt(syncAttemptState: MutableIntState, value: Int) {
    syncAttemptState.intValue = value
}

private fun getRefreshMessage(refreshMessageState: MutableState<String>): String =
    refreshMessageState.value

/**
 * The message replaces the previous one outright; writing the same text again causes no
 * recomposition under structural equality.
 */
internal fun setRefreshMessage(refreshMessageState: MutableState<String>, value: String) {
    refreshMessageState.value = value
}

private fun getAutoUpdateOnLaunch(autoUpdateOnLaunchState: MutableState<Boolean>): Boolean =
    autoUpdateOnLaunchState.value

private fun setAutoUpdateOnLaunch(autoUpdateOnLaunchState: MutableState<Boolean>, value: Boolean) {
    autoUpdateOnLaunchState.value = value
}

private fun getForegroundRefreshRequested(foregroundRefreshRequestedState: MutableState<Boolean>): Boolean =
    foregroundRefreshRequestedState.value

/**
 * Other files in the module can raise or clear this request; only this file can read it back.
 */
internal fun setForegroundRefreshRequested(foregroundRefreshRequestedState: MutableState<Boolean>, value: Boolean) {
    foregroundRefreshRequestedState.value = value
}

private fun getRemoteUiConfig(remoteUiConfigState: MutableState<RemoteUiConfig>): RemoteUiConfig =
    remoteUiConfigState.value

private fun setRemoteUiConfig(remoteUiConfigState: MutableState<RemoteUiConfig>, value: RemoteUiConfig) {
    remoteUiConfigState.value = value
}

private fun getContentRefreshPolicy(contentRefreshPolicyState: MutableState<ContentRefreshConfig>): ContentRefreshConfig =
    contentRefreshPolicyState.value

private fun setContentRefreshPolicy(contentRefreshPolicyState: MutableState<ContentRefreshConfig>, value: ContentRefreshConfig) {
    contentRefreshPolicyState.value = value
}

private fun getScheduledRefreshInProgress(scheduledRefreshInProgressState: MutableState<Boolean>): Boolean =
    scheduledRefreshInProgressState.value

private fun setScheduledRefreshInProgress(scheduledRefreshInProgressState: MutableState<Boolean>, value: Boolean) {
    scheduledRefreshInProgressState.value = value
}

private fun getLastSilentRefreshAttemptMs(lastSilentRefreshAttemptMsState: MutableLongState): Long =
    lastSilentRefreshAttemptMsState.longValue

private fun setLastSilentRefreshAttemptMs(lastSilentRefreshAttemptMsState: MutableLongState, value: Long) {
    lastSilentRefreshAttemptMsState.longValue = value
}

private fun getPendingBackgroundCatalogPublish(pendingBackgroundCatalogPublishState: MutableState<Boolean>): Boolean =
    pendingBackgroundCatalogPublishState.value

private fun setPendingBackgroundCatalogPublish(pendingBackgroundCatalogPublishState: MutableState<Boolean>, value: Boolean) {
    pendingBackgroundCatalogPublishState.value = value
}

private fun getMaintenanceInProgress(maintenanceInProgressState: MutableState<Boolean>): Boolean =
    maintenanceInProgressState.value

private fun setMaintenanceInProgress(maintenanceInProgressState: MutableState<Boolean>, value: Boolean) {
    maintenanceInProgressState.value = value
}

private fun getLastRemoteRefreshRequestMs(lastRemoteRefreshRequestMsState: MutableLongState): Long =
    lastRemoteRefreshRequestMsState.longValue

private fun setLastRemoteRefreshRequestMs(lastRemoteRefreshRequestMsState: MutableLongState, value: Long) {
    lastRemoteRefreshRequestMsState.longValue = value
}

internal fun getAppInForeground(appInForegroundState: MutableState<Boolean>): Boolean =
    appInForegroundState.value

private fun setAppInForeground(appInForegroundState: MutableState<Boolean>, value: Boolean) {
    appInForegroundState.value = value
}

private fun getLastSportsFetchElapsedMs(lastSportsFetchElapsedMsState: MutableLongState): Long =
    lastSportsFetchElapsedMsState.longValue

private fun setLastSportsFetchElapsedMs(lastSportsFetchElapsedMsState: MutableLongState, value: Long) {
    lastSportsFetchElapsedMsState.longValue = value
}

private fun getLastSportsFetchDeviceDay(lastSportsFetchDeviceDayState: MutableState<String>): String =
    lastSportsFetchDeviceDayState.value

private fun setLastSportsFetchDeviceDay(lastSportsFetchDeviceDayState: MutableState<String>, value: String) {
    lastSportsFetchDeviceDayState.value = value
}
