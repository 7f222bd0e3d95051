package com.branetia.player.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Each pending input is paired with its own "handled" callback.
 */
@Composable
fun GoldApp(
    languageFlag: String = FastAppStore.LANGUAGE_AUTO,
    onLanguageFlagChanged: (String) -> Unit,
    pendingUrls: List<String> = emptyList(),
    onPendingUrlsHandled: () -> Unit,
    pendingOpenSportsManager: Boolean = false,
    onPendingOpenSportsManagerHandled: () -> Unit,
    billingManager: BillingManager,
    repository: IptvRepository,
    settings: SettingsRepository,
    homeThemeRepository: HomeThemeRepository,
    activity: ComponentActivity
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Coroutines launched from this scope are cancelled when GoldApp leaves the composition, so
    // work started here does not outlive the UI.
    val scope = rememberCoroutineScope()

    // The form factor comes from [LocalAppDevice] and the app strings from
    // [LocalAppStrings]; the layout direction follows the strings' locale.
    val currentDevice = LocalAppDevice.current
    val formFactor = currentDevice.formFactor
    val s = LocalAppStrings.current
    // Direction comes from the strings' isRtl flag alone, replacing whatever layout direction was
    // provided above, so the whole tree mirrors whenever a right-to-left string set is active.
    val layoutDirection = if (s.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Everything below is laid out in the app's own direction.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        goldAppLambda147Body(formFactor, focusManager, s, context, profileChosenThisLaunch, remoteUiConfig, scope, language, identity, contentRefreshPolicy, sportsFeedMutex, subscriptionStatus, homeTheme, activity, screen, backStack, exitDialog, startupStage, activationRevision, syncProgress, syncStage, syncError, syncAttempt, cloudRestoreSlot, isRefreshing, systemArabic, refreshMessage, lastRemoteRefreshRequestMs, lastSportsFetchElapsedMs, lastSportsFetchDeviceDay, foregroundRefreshRequested, playbackMode, renewalDialog, appUpdateDialog)
    }
}
