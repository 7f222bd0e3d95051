/*
 * Hosts the app's Compose shell. GoldApp initializes the local stores and source session, keeps
 * the screen, refresh, dialog and subscription state as remembered Compose state, and hands those
 * holders by reference to GoldAppContent, which draws the current AppScreen with the exit,
 * renewal, update and refresh overlays on top. Navigation is a hand-kept back stack of AppScreen
 * values: navigate pushes onto it, goBack pops from it, and savedToken and restoreAppScreen save
 * it across recreation as text tokens. Background work runs in LaunchedEffects keyed on screen,
 * foreground and activation state, covering the startup decision, the first sync, a 30-second
 * device status poll, silent refreshes, message polling, sports feed fetches and cloud resume
 * restores. runSilentScheduledRefresh refuses to start while any refresh flag is set, and
 * refreshContent refuses while isRefreshing is set; the sports fetches share one Mutex and
 * elapsed-time stamps.
 */
package com.branetia.player.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.branetia.player.R
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.AppRuntimeState
import com.branetia.player.ui.data.AppSettingsStore
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.AppUpdatePromptStore
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.CloudRecentChannelsStore
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.ContentRefreshScheduler
import com.branetia.player.ui.data.ContentRefreshScope
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.DeviceMaintenanceStore
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.ManualOrderStore
import com.branetia.player.ui.data.MessageInboxStore
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.data.PlaylistUpdateStore
import com.branetia.player.ui.data.ProfileScope
import com.branetia.player.ui.data.RecentChannelsStore
import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteHomeStore
import com.branetia.player.ui.data.RemoteMessagePollStore
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SearchSessionStore
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SourceSession
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SportsFeedStore
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.data.SubscriptionStatusResolver
import com.branetia.player.ui.data.UserProfileStore
import com.branetia.player.ui.data.deviceDayKey
import com.branetia.player.ui.data.nextDeviceMidnightMs
import com.branetia.player.ui.data.stableSourceFingerprint
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.RemoteInputBus
import com.branetia.player.ui.device.currentFormFactor
import com.branetia.player.ui.network.DeviceActivationStatus
import com.branetia.player.ui.network.DeviceMaintenanceAction
import com.branetia.player.ui.network.DeviceMaintenanceCommand
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.RemoteHomeContent
import com.branetia.player.ui.screens.ActivationScreen
import com.branetia.player.ui.screens.CatalogScreen
import com.branetia.player.ui.screens.DetailsScreen
import com.branetia.player.ui.screens.DownloadsScreen
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.screens.GoldDialog
import com.branetia.player.ui.screens.HomeScreen
import com.branetia.player.ui.screens.MatchesScreen
import com.branetia.player.ui.screens.MessagesScreen
import com.branetia.player.ui.screens.PlayerScreen
import com.branetia.player.ui.screens.SearchScreen
import com.branetia.player.ui.screens.ServerStatusScreen
import com.branetia.player.ui.screens.SettingsScreen
import com.branetia.player.ui.screens.SpeedTestScreen
import com.branetia.player.ui.screens.SportsScreen
import com.branetia.player.ui.screens.UserProfileSelectionScreen
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.theme.GoldTheme
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.AppStrings
import com.branetia.player.ui.util.DeviceIdentity
import com.branetia.player.ui.util.QrCode
import com.branetia.player.ui.util.deviceIdentity
import com.branetia.player.ui.util.isDeviceRecoveryBound
import com.branetia.player.ui.util.markDeviceRecoveryBound
import com.branetia.player.ui.util.strings
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Minimum gap between two non-forced sports feed fetches, compared against
 * SystemClock.elapsedRealtime. Example: after a fetch at elapsed 10_000 ms, a non-forced call at
 * 11_000 ms is skipped (gap 1_000 < 1_500) and one at 11_500 ms proceeds.
 */
private const val SPORTS_FEED_MIN_INTERVAL_MS = 1_500L

/**
 * Minimum wall-clock gap between silent refresh attempts: 5 * 60 * 1000 = 300_000 ms. Forced and
 * remotely commanded refreshes bypass it. The stamp is written before the sync starts, so a failed
 * attempt also pushes the next daily or extra check back five minutes.
 */
private const val SilentRefreshMinIntervalMs = 5 * 60 * 1000L

/**
 * Root composable of the app. It creates the shared state, starts the background effects that move
 * between screens, and passes the state holders to GoldAppContent. Many holders exist both as
 * MutableState objects and as delegated vars: helpers and child composables receive the objects
 * and write through them, while the vars are read here so effects restart and the UI recomposes on
 * change.
 */
@Composable
fun GoldApp() {
    // The form factor decides whether downloads are set up and offered, which platform name
    // recovery registration sends, and the sizing of a few screens.
    val formFactor = currentFormFactor()
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Computed once per Context. Its deviceId and key go with the status, message, sports and home
    // requests below; a blank key skips the launch cloud pull and recovery registration.
    val identity = remember(context) { deviceIdentity(context) }
    // Bring the source session and local stores up before anything reads them.
    remember(context, identity.key) {
        // An unactivated device gets a default SourceConfig, so the session exists before any
        // screen reads it; the startup effect re-initializes it from the saved source when
        // activated.
        val config = if (ActivationStore.isActivated(context)) ActivationStore.source(context) else SourceConfig()
        SourceSession.initialize(config)
        UserProfileStore.initialize(context)
        PlaybackProgressStore.initialize(context)
        FavoritesStore.initialize(context)
        RecentChannelsStore.initialize(context)
        HiddenCategoriesStore.initialize(context)
        ManualOrderStore.initialize(context)
        CloudResumeStore.initialize(context)
        MessageInboxStore.initialize(context)
        // Cached announcements and the stored sports feed are published into the repository before
        // the first frame, so Home can draw them before any network refresh. Only the first
        // element of the loaded pair is used here.
        val homeContent = RemoteHomeStore.load(context)
        ContentRepository.setRemoteHomeContent(homeContent.first)
        ContentRepository.setRemoteHomeContent(matches = SportsFeedStore.load(context))
        // The block returns a throwaway true. remember only makes the initialization run again
        // when the Context or identity key changes, not on every recomposition.
        true
    }
    // Both strings go into saved instance state and survive activity recreation: the current
    // screen's token, and the back stack tokens joined by the U+001E record separator.
    var savedScreenToken by rememberSaveable { mutableStateOf("") }
    var savedBackStackTokenBlob by rememberSaveable { mutableStateOf("") }
    // Evaluated once, at first composition. It is true only when a non-blank screen token was
    // restored, and it tells the startup effect to keep that screen instead of choosing one.
    val hadRestoredNavigation = remember { savedScreenToken.isNotBlank() }
    // A blank or unrecognized token yields null and falls back to Startup.
    val screenState = remember { mutableStateOf(restoreAppScreen(savedScreenToken) ?: AppScreen.Startup) }
    var screen by screenState
    // Saveable, so a recreated activity does not ask for a profile again. The startup and sync
    // paths route to Profiles until this is true.
    val profileChosenThisLaunchState = rememberSaveable { mutableStateOf(false) }
    val profileChosenThisLaunch by profileChosenThisLaunchState
    val backStack = remember {
        mutableStateListOf<AppScreen>().apply {
            // Example: a blob of home, a record separator, then details|42 restores Home and then
            // Details("42"). Blank pieces and tokens that restoreAppScreen rejects are dropped, so
            // a corrupt entry only shortens the stack.
            savedBackStackTokenBlob.split('\u001e').filter { it.isNotBlank() }.forEach { token ->
                restoreAppScreen(token)?.let(::add)
            }
        }
    }
    // Runs after every successful recomposition and copies the live screen and stack into the
    // saveable strings. The saved copy is therefore at most one composition behind navigation.
    SideEffect {
        savedScreenToken = screen.savedToken()
        savedBackStackTokenBlob = backStack.joinToString("\u001e") { it.savedToken() }
    }
    val exitDialogState = remember { mutableStateOf(false) }
    var exitDialog by exitDialogState
    // Press counter and last-press time for the hidden triple-back gesture on the Startup screen.
    val startupBackTapCountState = remember { mutableIntStateOf(0) }
    var startupBackTapCount by startupBackTapCountState
    val startupLastBackTapMsState = remember { mutableLongStateOf(0L) }
    var startupLastBackTapMs by startupLastBackTapMsState
    // Theme and language start from AppSettingsStore, and their change handlers write both the
    // state and the store. Playback mode is read from the store here.
    val homeThemeState = remember(context) { mutableStateOf(AppSettingsStore.homeTheme(context)) }
    val languageState = remember(context) { mutableStateOf(AppSettingsStore.language(context)) }
    val language by languageState
    val playbackModeState = remember(context) { mutableStateOf(AppSettingsStore.playbackMode(context)) }
    // refreshContent sets this for the duration of a manual refresh. While it is true, Home
    // ignores navigation taps, the dim overlay shows, and runSilentScheduledRefresh refuses to
    // start.
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    // Read by the snapshot flow below and by runSilentScheduledRefresh, which refuses to start
    // while it is true.
    val autoRefreshInProgressState = remember { mutableStateOf(false) }
    var autoRefreshInProgress by autoRefreshInProgressState
    // Bumped after activation, after a full maintenance reset and after a remote expiry change.
    // Effects keyed on it (home config, sports feed, cloud restore, subscription resolve) restart
    // each time it changes.
    val activationRevisionState = remember { mutableIntStateOf(0) }
    var activationRevision by activationRevisionState
    // Profile slot used for the last cloud restore. onProfileSelected clears it when the profile
    // changes, so the next Home visit forces a restore.
    val cloudRestoreSlotState = remember { mutableStateOf("") }
    var cloudRestoreSlot by cloudRestoreSlotState
    // Elapsed-realtime stamp and slot of the last Home cloud restore, used for the 25-second skip
    // window.
    val lastHomeCloudRefreshAtMsState = remember { mutableLongStateOf(0L) }
    var lastHomeCloudRefreshAtMs by lastHomeCloudRefreshAtMsState
    var lastHomeCloudRefreshSlot by remember { mutableStateOf("") }
    // Starts from the cached activation expiry (null when not activated) tagged "cache". The
    // subscription effect, syncs and the status poll replace it later.
    val subscriptionStatusState = remember(context) {
        val expiresAt = if (ActivationStore.isActivated(context)) ActivationStore.source(context).expiresAtEpochSeconds else null
        mutableStateOf(SubscriptionStatusResolver.fromExpiry(expiresAt, "cache"))
    }
    var subscriptionStatus by subscriptionStatusState
    val renewalDialogState = remember { mutableStateOf(false) }
    var renewalDialog by renewalDialogState
    // Plain remember rather than saveable, so this flag resets if the composition is recreated.
    var renewalPromptedThisLaunch by remember { mutableStateOf(false) }
    val appUpdateDialogState = remember { mutableStateOf<AppUpdateConfig?>(null) }
    var appUpdateDialog by appUpdateDialogState
    // If package info cannot be read the result is 0. Any enabled update with a positive target
    // code and a URL then counts as newer.
    val installedVersionCode = remember(context) {
        runCatching {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode.toInt() else @Suppress("DEPRECATION") pkg.versionCode
        }.getOrDefault(0)
    }
    // Progress, stage text and error for the Sync screen. They are written by the sync effect and
    // its progress callback.
    val syncProgressState = remember { mutableIntStateOf(0) }
    var syncProgress by syncProgressState
    val syncStageState = remember { mutableStateOf("Preparing…") }
    var syncStage by syncStageState
    val startupStageState = remember { mutableStateOf("Starting…") }
    var startupStage by startupStageState
    val syncErrorState = remember { mutableStateOf<String?>(null) }
    var syncError by syncErrorState
    // Incremented by the Retry button. Because it is a key of the sync effect, each increment
    // restarts the sync.
    val syncAttemptState = remember { mutableIntStateOf(0) }
    val syncAttempt by syncAttemptState
    // Bottom toast text drawn by GoldAppContent; null hides it.
    val refreshMessageState = remember { mutableStateOf<String?>(null) }
    // Read from PlaylistUpdateStore once per composition and used only as a key of the lifecycle
    // DisposableEffect.
    val autoUpdateOnLaunch by remember { mutableStateOf(PlaylistUpdateStore.autoUpdateOnLaunch(context)) }
    // Set when an on-launch or on-return refresh is due. The snapshot flow collector below
    // consumes it, and a successful manual refresh clears it.
    val foregroundRefreshRequestedState = remember { mutableStateOf(false) }
    var foregroundRefreshRequested by foregroundRefreshRequestedState
    // Loading the stored remote config also applies its runtime settings at once, before any
    // effect or screen uses them.
    val remoteUiConfigState = remember(context) {
        val loaded = RemoteConfigStore.load(context)
        RemoteRuntimeSettings.apply(loaded.runtime)
        mutableStateOf(loaded)
    }
    var remoteUiConfig by remoteUiConfigState
    // Seeded from the stored config. The home config refresh and the status poll replace it later.
    val contentRefreshPolicyState = remember(context) { mutableStateOf(remoteUiConfigState.value.contentRefresh) }
    var contentRefreshPolicy by contentRefreshPolicyState
    // Held true for the duration of one silent sync, so overlapping runSilentScheduledRefresh
    // calls return false.
    val scheduledRefreshInProgressState = remember { mutableStateOf(false) }
    // Wall-clock time of the last silent refresh attempt. It starts at 0, so the first attempt is
    // not throttled.
    val lastSilentRefreshAttemptMsState = remember { mutableLongStateOf(0L) }
    // Set when a silent refresh succeeds while the player is showing. The publish effect then
    // applies the cached catalog after the player closes.
    val pendingBackgroundCatalogPublishState = remember { mutableStateOf(false) }
    var pendingBackgroundCatalogPublish by pendingBackgroundCatalogPublishState
    // Keeps a second maintenance command from starting while one is running.
    val maintenanceInProgressState = remember { mutableStateOf(false) }
    // Elapsed stamp for the 1.5-second throttle in refreshRemoteHomeConfig.
    val lastRemoteRefreshRequestMsState = remember { mutableLongStateOf(0L) }
    // Follows the activity's started state through the lifecycle observer. Polling loops and
    // refresh paths stop or skip while it is false.
    val appInForegroundState = remember { mutableStateOf(true) }
    var appInForeground by appInForegroundState
    // A one-element array rather than Compose state, so the lifecycle callback can flip it without
    // triggering recomposition. It records that the first ON_START has been seen.
    val seenInitialForegroundStart = remember { booleanArrayOf(false) }

    // One-time launch work: schedule background refresh and mark the app as foreground. For an
    // activated device with a non-blank key it also starts the cloud pull and, until it has
    // succeeded once, recovery registration. Both run on IO in child coroutines, so the rest of
    // this block does not wait for them.
    LaunchedEffect(Unit) {
        ContentRefreshScheduler.ensureScheduled(context)
        AppRuntimeState.foreground = true
        if (ActivationStore.isActivated(context) && identity.key.isNotBlank()) {
            launch(Dispatchers.IO) {
                CloudModeSync.requestLaunchSync(context, identity.key, force = false)
            }
            if (!isDeviceRecoveryBound(context)) {
                launch(Dispatchers.IO) { registerDeviceRecovery(formFactor, identity, context) }
            }
        }
        // Stored inbox messages are merged with the announcements the repository already holds
        // from cached home content.
        MessageInboxStore.merge(context, ContentRepository.announcements)
        // Offline downloads are set up only off TV, matching the Downloads button, which is also
        // disabled on TV.
        if (formFactor != FormFactor.TV) {
            OfflineDownloadManager.initialize(context)
        }
    }

    // One Mutex, elapsed stamp and device-day key shared by every sports fetch path: the home
    // config refresh, the sports effect and the manual refresh.
    val sportsFeedMutex = remember { Mutex() }
    val lastSportsFetchElapsedMsState = remember { mutableLongStateOf(0L) }
    // Empty until the first successful feed fetch. The sports effect compares it with today's day
    // key to detect a day change.
    val lastSportsFetchDeviceDayState = remember { mutableStateOf("") }
    val lastSportsFetchDeviceDay by lastSportsFetchDeviceDayState

    // Refresh the remote home config shortly after Home opens.
    LaunchedEffect(screen, language, activationRevision) {
        // The 1.5 s wait is cancelled if the screen, language or activation revision changes
        // first, so quickly passing through Home does not trigger a fetch.
        if (screen == AppScreen.Home && ActivationStore.isActivated(context)) {
            delay(1500)
            refreshRemoteHomeConfig(
                context,
                identity,
                lastRemoteRefreshRequestMsState,
                remoteUiConfigState,
                contentRefreshPolicyState,
                sportsFeedMutex,
                lastSportsFetchElapsedMsState,
                lastSportsFetchDeviceDayState,
            )
        }
    }

    // Refresh the sports feed on sports screens or after the device day changed,
    // then again after each local midnight while one of these screens is shown.
    LaunchedEffect(screen, appInForeground, activationRevision) {
        if (!appInForeground || !ActivationStore.isActivated(context)) return@LaunchedEffect
        if (screen !in listOf(AppScreen.Home, AppScreen.Matches, AppScreen.Sports)) return@LaunchedEffect
        // A day change requires an earlier fetch. With an empty day key this is false even on
        // Home.
        val dayChanged = lastSportsFetchDeviceDay.isNotEmpty() && lastSportsFetchDeviceDay != deviceDayKey(System.currentTimeMillis())
        // Matches and Sports fetch on each entry, still subject to the 1.5 s throttle because
        // force equals dayChanged. Home fetches here only after a day change.
        if (screen == AppScreen.Matches || screen == AppScreen.Sports || dayChanged) {
            refreshSportsFeedOnly(sportsFeedMutex, identity, lastSportsFetchElapsedMsState, context, lastSportsFetchDeviceDayState, dayChanged)
        }
        // The loop ends when the app leaves the foreground or the screen leaves the three
        // sports-capable screens; changes to either key also restart the whole effect.
        while (appInForeground && screen in listOf(AppScreen.Home, AppScreen.Matches, AppScreen.Sports)) {
            val now = System.currentTimeMillis()
            // Example: at 23:59:59.500 local time the gap to midnight is 500 ms. It is raised to
            // 1_000 ms and then 350 ms is added, so the forced fetch runs at 00:00:00.850, once
            // the day key has rolled over.
            val waitMs = max(nextDeviceMidnightMs(now) - now, 1_000L) + 350L
            delay(waitMs)
            refreshSportsFeedOnly(
                sportsFeedMutex,
                identity,
                lastSportsFetchElapsedMsState,
                context,
                lastSportsFetchDeviceDayState,
                true,
            )
        }
    }

    // Restore cloud overlays whenever Home is opened.
    LaunchedEffect(screen, activationRevision, profileChosenThisLaunch) {
        if (
            screen != AppScreen.Home ||
            !ActivationStore.isActivated(context) ||
            !ContentRepository.hasRealContent()
        ) {
            return@LaunchedEffect
        }
        // ProfileScope.current() names the active profile slot. A slot that differs from the last
        // restored one forces a restore.
        val slot = ProfileScope.current()
        val forceProfileRestore = cloudRestoreSlot != slot
        // A new or changed profile waits longer before restoring.
        delay(if (forceProfileRestore) 6_000L else 350L)
        // Activation and content are re-checked after the wait because either may have changed
        // during it; a screen change cancels the effect instead.
        if (screen != AppScreen.Home || !ActivationStore.isActivated(context) || !ContentRepository.hasRealContent()) {
            return@LaunchedEffect
        }
        val now = SystemClock.elapsedRealtime()
        val sameSlot = lastHomeCloudRefreshSlot == slot
        // Example: a same-slot Home visit 10 s after the last restore is skipped, and one 30 s
        // after runs. The stamp starts at 0, so the first visit is not skipped by this window.
        if (!forceProfileRestore && sameSlot && now - lastHomeCloudRefreshAtMs < 25_000L) {
            return@LaunchedEffect
        }
        // Recent channels are restored only when the resume store reports a linked session.
        val linked = CloudResumeStore.restoreLinkedSession(context)
        if (linked) {
            CloudRecentChannelsStore.restore(context)
        }
        // The stamps are written even when nothing was linked, so the skip window still applies to
        // the next visit.
        cloudRestoreSlot = slot
        lastHomeCloudRefreshSlot = slot
        lastHomeCloudRefreshAtMs = SystemClock.elapsedRealtime()
    }

    // App update prompt: shown on Home only when a newer version is published.
    LaunchedEffect(screen, remoteUiConfig.appUpdate, installedVersionCode) {
        if (screen != AppScreen.Home) return@LaunchedEffect
        val update = remoteUiConfig.appUpdate
        if (update.enabled && update.targetVersionCode > installedVersionCode && update.url.isNotBlank()) {
            // A qualifying update opens the dialog only when AppUpdatePromptStore allows it; if it
            // does not, the current dialog value is left unchanged.
            if (AppUpdatePromptStore.shouldShow(context, update)) {
                appUpdateDialog = update
            }
        } else {
            // A disabled, not-newer or URL-less update closes any open update dialog.
            appUpdateDialog = null
        }
    }

    // Remote messaging: while Home is shown in the foreground, poll the message
    // feed every 12 seconds; the feed is generation-gated.
    LaunchedEffect(screen, language, appInForeground, activationRevision) {
        while (true) {
            if (screen != AppScreen.Home || !appInForeground || !ActivationStore.isActivated(context)) {
                return@LaunchedEffect
            }
            // The first fetch waits the full 12 s after entering Home, so a short visit makes no
            // request.
            delay(12_000L)
            // The stored generation goes with the request. A changed feed replaces the home
            // announcements and is merged into the inbox.
            val generation = RemoteMessagePollStore.generation(context)
            // The language code is read from AppSettingsStore on each poll, not from the language
            // state that keys this effect.
            val langCode = if (AppSettingsStore.isArabicUi(context)) "ar" else "en"
            val feed = GoldApiClient.messageFeed(
                identity.deviceId,
                identity.key,
                generation,
                langCode,
            )
            if (feed != null) {
                if (feed.changed) {
                    val fresh = feed.announcements.orEmpty()
                    ContentRepository.setRemoteHomeContent(fresh)
                    MessageInboxStore.merge(context, fresh)
                    withContext(Dispatchers.IO) { MessageInboxStore.merge(context, fresh) }
                }
                // The returned generation is saved even when nothing changed, so the next poll
                // sends the server's latest value.
                RemoteMessagePollStore.saveGeneration(context, feed.generation)
            }
        }
    }

    // Captured once and used when the chosen language is AUTO.
    val systemArabic = remember { Locale.getDefault().language.equals("ar", ignoreCase = true) }
    val strings = strings(language, systemArabic)
    // The app UI always lays out left to right.
    val layoutDirection = LayoutDirection.Ltr

    // Registers the lifecycle observer that tracks foreground state. The returned object removes
    // it when the effect leaves the composition or its keys change.
    DisposableEffect(activity, autoUpdateOnLaunch) {
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { owner, event ->
            handleForegroundEvent(seenInitialForegroundStart, context, appInForegroundState, foregroundRefreshRequestedState, owner, event)
        }
        lifecycle?.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }

    // Startup decision, run once. It picks where to go from Startup based on activation, restored
    // navigation, content already in memory and the on-disk cache.
    LaunchedEffect(Unit) {
        RemoteInputBus.clearAllInterceptors()
        // Without activation nothing else is loaded. The Activate screen takes over, and its
        // onActivated callback moves on to Sync.
        if (!ActivationStore.isActivated(context)) {
            screen = AppScreen.Activate
            return@LaunchedEffect
        }

        val source = ActivationStore.source(context)
        SourceSession.initialize(source)
        // The fingerprint selects which cache belongs to the active source.
        val sourceFingerprint = source.stableSourceFingerprint()

        // A restored screen is kept if content is already loaded or can be read from cache; only
        // when neither works does it fall back to Sync.
        if (hadRestoredNavigation && screen != AppScreen.Startup && screen != AppScreen.Activate) {
            if (!ContentRepository.hasRealContent()) {
                startupStage = "Restoring saved library…"
                val cache = ContentRepository.readCacheAsync(context, sourceFingerprint)
                if (cache != null && cache.content.isNotEmpty()) {
                    ContentRepository.applyCacheAsync(cache)
                }
            }
            if (ContentRepository.hasRealContent()) return@LaunchedEffect
            screen = AppScreen.Sync
            return@LaunchedEffect
        }

        // The due flag is read first so both content paths can request a foreground refresh after
        // showing Home or Profiles.
        val autoUpdateDue = PlaylistUpdateStore.isAutoUpdateOnLaunchDue(context)
        if (ContentRepository.hasRealContent()) {
            screen = if (profileChosenThisLaunch) AppScreen.Home else AppScreen.Profiles
            if (autoUpdateDue) foregroundRefreshRequested = true
            return@LaunchedEffect
        }

        startupStage = "Loading saved library…"
        val cache = ContentRepository.readCacheAsync(context, sourceFingerprint)
        // Each check after a suspending read stops if another effect, such as the status poll,
        // already moved away from Startup while the cache was loading.
        if (screen != AppScreen.Startup) return@LaunchedEffect
        // A missing or empty cache means the first sync has to run.
        if (cache == null || cache.content.isEmpty()) {
            if (screen == AppScreen.Startup) screen = AppScreen.Sync
            return@LaunchedEffect
        }
        ContentRepository.applyCacheAsync(cache)

        if (screen != AppScreen.Startup) return@LaunchedEffect

        screen = if (profileChosenThisLaunch) AppScreen.Home else AppScreen.Profiles
        if (autoUpdateDue) {
            foregroundRefreshRequested = true
        }
    }

    // Handle a requested foreground refresh once no other refresh is running.
    LaunchedEffect(Unit) {
        // snapshotFlow emits a new Triple whenever any of the three flags changes. The collector
        // receives this effect's scope and the state holders it is given.
        snapshotFlow { Triple(foregroundRefreshRequested, isRefreshing, autoRefreshInProgress) }
            .collect(
                ForegroundRefreshCollector(
                    context,
                    this,
                    foregroundRefreshRequestedState,
                    autoRefreshInProgressState,
                    screenState,
                    appInForegroundState,
                    isRefreshingState,
                    subscriptionStatusState,
                )
            )
    }

    // Remote input interceptors are cleared whenever the screen changes to anything other than the
    // player.
    LaunchedEffect(screen) {
        if (screen !is AppScreen.Player) {
            RemoteInputBus.clearAllInterceptors()
        }
    }

    // Re-resolves the subscription whenever the activation revision changes.
    LaunchedEffect(activationRevision) {
        if (!ActivationStore.isActivated(context)) return@LaunchedEffect
        val source = ActivationStore.source(context)
        val status = SubscriptionStatusResolver.resolve(source)
        val expiresAt = status.expiresAtEpochSeconds
        // Only a positive expiry is persisted.
        if (expiresAt != null && expiresAt > 0L) {
            ActivationStore.saveExpiry(context, expiresAt)
        }
        // If the resolver returns no expiry, the status is rebuilt from the stored source expiry
        // and tagged "cache".
        subscriptionStatus = if (expiresAt != null) {
            status
        } else {
            SubscriptionStatusResolver.fromExpiry(source.expiresAtEpochSeconds, "cache")
        }
    }

    // First source sync, restarted by Retry through syncAttempt. It resets the progress view and
    // syncs the saved source with progress callbacks. It moves on only when the sync succeeded,
    // the session still holds the same source and real content exists.
    LaunchedEffect(screen, syncAttempt) {
        if (screen != AppScreen.Sync) return@LaunchedEffect
        syncProgress = 0
        syncStage = "Preparing source…"
        syncError = null
        val source = ActivationStore.source(context)
        val result = SourceSyncManager.sync(context, source, true, onProgress = SyncProgressUpdater(syncProgressState, syncStageState))
        // A successful result still counts as a failure if the active source fingerprint changed
        // during the sync or no real content was loaded.
        if (
            result.isFailure ||
            SourceSession.currentFingerprint() != source.stableSourceFingerprint() ||
            !ContentRepository.hasRealContent()
        ) {
            val message = result.exceptionOrNull()?.message ?: "Source sync failed"
            // The error view shows the failure message followed by a fixed hint text. The user
            // stays on Sync until Retry is pressed.
            syncError = message +
                "\n\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644. \u0627\u0644\u0631\u062c\u0627\u0621 \u0625\u0639\u0627\u062f\u0629 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0648\u0627\u0644\u0631\u0627\u0648\u062a\u0631 \u0625\u0630\u0627 \u0627\u0633\u062a\u0645\u0631\u062a \u0627\u0644\u0645\u0634\u0643\u0644\u0629.\nPlease restart the TV/device and router if the problem continues."
            return@LaunchedEffect
        }
        PlaylistUpdateStore.markSuccessfulSync(context)
        PlaylistUpdateStore.markExtraRefreshSuccess(context)
        val expiry = result.getOrNull()?.expiresAtEpochSeconds
        // The new expiry is saved only while the synced source is still active, and the status is
        // tagged as coming from the source.
        if (expiry != null && expiry > 0L && SourceSession.currentFingerprint() == source.stableSourceFingerprint()) {
            ActivationStore.saveExpiry(context, expiry)
            subscriptionStatus = SubscriptionStatusResolver.fromExpiry(expiry, "source")
        }
        syncProgress = 100
        syncStage = "Ready"
        // A short pause lets the 100% state show before the screen changes.
        delay(180L)
        screen = if (profileChosenThisLaunch) AppScreen.Home else AppScreen.Profiles
    }

    // Run a remotely commanded refresh once per new command generation.
    LaunchedEffect(contentRefreshPolicy.commandGeneration, appInForeground) {
        if (!appInForeground || !ActivationStore.isActivated(context)) return@LaunchedEffect
        val generation = contentRefreshPolicy.commandGeneration
        // Example: with last handled generation 4, a policy generation of 5 triggers one refresh.
        // The generation is recorded only after a successful sync, so a failed or declined run is
        // retried when this effect restarts or the status poll sees the same generation.
        if (generation > PlaylistUpdateStore.lastHandledRemoteCommandGeneration(context)) {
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
                contentRefreshPolicy.commandScope,
                generation,
            )
        }
    }

    // Publish a catalog cached in the background once the player is closed.
    LaunchedEffect(screen, pendingBackgroundCatalogPublish) {
        if (!pendingBackgroundCatalogPublish || screen is AppScreen.Player || !ActivationStore.isActivated(context)) {
            return@LaunchedEffect
        }
        val source = ActivationStore.source(context)
        // The cache must still belong to the active source; otherwise the flag stays set and
        // nothing is published.
        val cache = ContentRepository.readCacheAsync(context, source.stableSourceFingerprint())
        if (
            cache == null ||
            cache.content.isEmpty() ||
            SourceSession.currentFingerprint() != source.stableSourceFingerprint()
        ) {
            return@LaunchedEffect
        }
        ContentRepository.applyCacheAsync(cache)
        // Cleared only after publishing, so a missing cache keeps the request open until the next
        // screen change.
        pendingBackgroundCatalogPublish = false
    }

    // Daily 9 PM refresh, checked every 30 seconds while the app is in the foreground.
    LaunchedEffect(Unit) {
        // The loop first runs 30 s after launch and then every 30 s. PlaylistUpdateStore decides
        // when the daily refresh is due, and the checkpoint is recorded only when the sync
        // succeeds.
        delay(30_000L)
        while (true) {
            if (appInForeground && ActivationStore.isActivated(context) && PlaylistUpdateStore.isDailyNinePmUpdateDue(context)) {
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
                    contentRefreshPolicy.dailyScope,
                    dailyCheckpoint = true,
                )
            }
            delay(30_000L)
        }
    }

    // Optional extra periodic refresh. Reads the policy on every pass.
    LaunchedEffect(Unit) {
        // Same cadence as the daily loop. The policy snapshot taken on each pass decides both
        // whether the extra refresh is due and which scope it uses.
        delay(30_000L)
        while (true) {
            val policy = contentRefreshPolicy
            if (appInForeground && ActivationStore.isActivated(context) && PlaylistUpdateStore.isExtraPeriodicUpdateDue(context, policy)) {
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
                    policy.extraScope,
                    extraCheckpoint = true,
                )
            }
            delay(30_000L)
        }
    }

    // Poll the device status every 30 seconds and apply deactivation, maintenance,
    // profile, refresh policy, source and expiry changes.
    LaunchedEffect(Unit) {
        // Source identity for change detection: type, M3U URL, base URL, username and password.
        // Expiry is not compared, so a change to expiry alone goes to the else branch below.
        fun sameSource(a: SourceConfig, b: SourceConfig): Boolean =
            a.type == b.type &&
                a.m3uUrl == b.m3uUrl &&
                a.baseUrl == b.baseUrl &&
                a.username == b.username &&
                a.password == b.password

        while (true) {
            delay(30_000L)
            // No request is made in the background or while activation or the first sync is in
            // progress.
            if (!appInForeground || screen == AppScreen.Activate || screen == AppScreen.Sync) continue
            val remote = GoldApiClient.deviceStatus(identity.deviceId, identity.key)
            // A Waiting status drops activation, cached content and navigation, and shows the
            // Activate screen.
            if (remote == DeviceActivationStatus.Waiting) {
                ActivationStore.clear(context)
                ContentRepository.clearCacheAsync(context)
                backStack.clear()
                screen = AppScreen.Activate
                continue
            }
            // Any other status that is not Activated is ignored for this pass.
            if (remote !is DeviceActivationStatus.Activated) continue
            val maintenance = remote.maintenance
            if (maintenance != null) {
                val handled = handleRemoteMaintenance(
                    context,
                    identity,
                    backStack,
                    maintenanceInProgressState,
                    screenState,
                    activationRevisionState,
                    contentRefreshPolicyState,
                    appInForegroundState,
                    isRefreshingState,
                    autoRefreshInProgressState,
                    scheduledRefreshInProgressState,
                    lastSilentRefreshAttemptMsState,
                    pendingBackgroundCatalogPublishState,
                    subscriptionStatusState,
                    maintenance,
                )
                // After a handled full reset, the rest of this pass would read cleared data, so it
                // is skipped.
                if (handled && maintenance.action == DeviceMaintenanceAction.FULL_RESET) continue
            }
            val local = ActivationStore.source(context)
            // The source counts as unchanged if the local source matches any listed profile or the
            // primary remote source. Example: a device using a second profile's source is not
            // switched back to the primary one.
            val matchesProfile = remote.profiles.any { sameSource(it.source, local) }
            val sourceChanged = !matchesProfile && !sameSource(remote.source, local)
            PlaylistProfilesStore.save(context, remote.profiles)
            // A changed policy updates both states and persists the merged config. If the command
            // generation changed, this also restarts the generation effect.
            if (remote.refreshPolicy != contentRefreshPolicy) {
                contentRefreshPolicy = remote.refreshPolicy
                val updated = remoteUiConfig.copy(contentRefresh = remote.refreshPolicy)
                remoteUiConfig = updated
                withContext(Dispatchers.IO) { RemoteConfigStore.save(context, updated) }
            }
            val remoteGeneration = remote.refreshPolicy.commandGeneration
            val handledGeneration = PlaylistUpdateStore.lastHandledRemoteCommandGeneration(context)
            // Launched in the composable scope so this loop keeps polling without waiting for the
            // sync. The in-progress flags keep it from overlapping a run started by the generation
            // effect.
            if (remoteGeneration > handledGeneration) {
                scope.launch {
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
                        remote.refreshPolicy.commandScope,
                        remoteGeneration,
                    )
                }
            }
            if (sourceChanged) {
                // The switch happens only if saving succeeds. The cache is then cleared, and Sync
                // runs the first sync for the new source.
                val saved = ActivationStore.saveActivated(context, remote.source)
                if (saved.isSuccess) {
                    ContentRepository.clearCacheAsync(context)
                    backStack.clear()
                    screen = AppScreen.Sync
                }
            } else {
                val remoteExpiry = remote.source.expiresAtEpochSeconds
                // An expiry that differs from the stored one is saved, shown with a "control" tag,
                // and bumps the activation revision so the subscription effect re-resolves.
                if (remoteExpiry != null && remoteExpiry > 0L && remoteExpiry != local.expiresAtEpochSeconds) {
                    ActivationStore.saveExpiry(context, remoteExpiry)
                    subscriptionStatus = SubscriptionStatusResolver.fromExpiry(remoteExpiry, "control")
                    activationRevision += 1
                }
            }
        }
    }

    // Offer renewal once per launch when the subscription expired or ends within 7 days.
    LaunchedEffect(screen, subscriptionStatus.daysRemaining, subscriptionStatus.expired) {
        val days = subscriptionStatus.daysRemaining
        // Example: 7 days left shows the dialog and 8 days does not. A null daysRemaining shows it
        // only when the subscription has expired.
        if (
            screen == AppScreen.Home &&
            !renewalPromptedThisLaunch &&
            (subscriptionStatus.expired || (days != null && days <= 7))
        ) {
            renewalDialog = true
            renewalPromptedThisLaunch = true
        }
    }

    // Disabled on the player screen, so this handler does not take back presses there.
    BackHandler(enabled = screen !is AppScreen.Player) {
        when (screen) {
            AppScreen.Startup -> {
                // Three quick back presses on the startup screen open the playlist device screen.
                val now = System.currentTimeMillis()
                // Example: presses at 0, 800 and 1_700 ms are each within 1_200 ms of the previous
                // one, so the third opens the playlist device screen. A press 1_500 ms after the
                // last one restarts the count at 1.
                val withinTapWindow = now - startupLastBackTapMs <= 1200L
                startupBackTapCount = if (withinTapWindow) startupBackTapCount + 1 else 1
                startupLastBackTapMs = now
                if (startupBackTapCount >= 3) {
                    startupBackTapCount = 0
                    screen = AppScreen.PlaylistDevice
                }
            }
            // Back is swallowed during activation and the first sync.
            AppScreen.Activate, AppScreen.Sync -> Unit
            AppScreen.Profiles -> exitDialog = true
            AppScreen.Home -> exitDialog = true
            else -> goBack(focusManager, backStack, screenState, exitDialogState)
        }
    }

    GoldTheme {
        // Every state is passed as its holder, so callbacks inside the content can write it
        // directly and GoldApp's effects see the change.
        GoldAppContent(
            layoutDirection,
            formFactor,
            focusManager,
            strings,
            context,
            profileChosenThisLaunchState,
            remoteUiConfigState,
            scope,
            languageState,
            identity,
            contentRefreshPolicyState,
            sportsFeedMutex,
            subscriptionStatusState,
            homeThemeState,
            activity,
            screenState,
            backStack,
            exitDialogState,
            startupStageState,
            activationRevisionState,
            syncProgressState,
            syncStageState,
            syncErrorState,
            syncAttemptState,
            cloudRestoreSlotState,
            isRefreshingState,
            systemArabic,
            refreshMessageState,
            lastRemoteRefreshRequestMsState,
            lastSportsFetchElapsedMsState,
            lastSportsFetchDeviceDayState,
            foregroundRefreshRequestedState,
            playbackModeState,
            renewalDialogState,
            appUpdateDialogState,
        )
    }
}

/**
 * Draws the current AppScreen, or a maintenance page in its place, then layers the exit, renewal
 * and update dialogs, the refresh overlay and the toast on top. Its callbacks move between screens
 * through navigate and goBack, which share the back stack and screen state with GoldApp's effects.
 */
@Composable
private fun GoldAppContent(
    layoutDirection: LayoutDirection,
    formFactor: FormFactor,
    focusManager: FocusManager,
    strings: AppStrings,
    context: Context,
    profileChosenThisLaunch: MutableState<Boolean>,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    scope: CoroutineScope,
    language: MutableState<AppLanguage>,
    identity: DeviceIdentity,
    contentRefreshPolicy: MutableState<ContentRefreshConfig>,
    sportsFeedMutex: Mutex,
    subscriptionStatus: MutableState<SubscriptionStatus>,
    homeTheme: MutableState<HomeTheme>,
    activity: ComponentActivity?,
    screen: MutableState<AppScreen>,
    backStack: SnapshotStateList<AppScreen>,
    exitDialog: MutableState<Boolean>,
    startupStage: MutableState<String>,
    activationRevision: MutableIntState,
    syncProgress: MutableIntState,
    syncStage: MutableState<String>,
    syncError: MutableState<String?>,
    syncAttempt: MutableIntState,
    cloudRestoreSlot: MutableState<String>,
    isRefreshing: MutableState<Boolean>,
    systemArabic: Boolean,
    refreshMessage: MutableState<String?>,
    lastRemoteRefreshRequestMs: MutableLongState,
    lastSportsFetchElapsedMs: MutableLongState,
    lastSportsFetchDeviceDay: MutableState<String>,
    foregroundRefreshRequested: MutableState<Boolean>,
    playbackMode: MutableState<PlaybackMode>,
    renewalDialog: MutableState<Boolean>,
    appUpdateDialog: MutableState<AppUpdateConfig?>,
) {
    // Everything below is laid out in the app's own direction.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        // The handler sits on the root box, so key events that no focused child consumes reach
        // DpadKeyHandler.
        Box(modifier = Modifier.fillMaxSize().onKeyEvent(DpadKeyHandler(formFactor, focusManager)), contentAlignment = Alignment.TopStart) {
            // Only Catalog screens carry a content type; the feature flags below decide whether
            // that type is hidden.
            val currentType = (screen.value as? AppScreen.Catalog)?.type
            val currentTypeHidden = when (currentType) {
                ContentType.CHANNEL -> !remoteUiConfig.value.features.liveTvEnabled
                ContentType.MOVIE -> !remoteUiConfig.value.features.moviesEnabled
                ContentType.SERIES -> !remoteUiConfig.value.features.seriesEnabled
                null -> false
            }
            val currentTypeMessage = when (currentType) {
                ContentType.CHANNEL -> remoteUiConfig.value.maintenanceLiveMessage
                ContentType.MOVIE -> remoteUiConfig.value.maintenanceMoviesMessage
                ContentType.SERIES -> remoteUiConfig.value.maintenanceSeriesMessage
                // A blank remote message falls back to a built-in default in Arabic or English,
                // following strings.isArabic.
                null -> ""
            }.ifBlank { if (strings.isArabic) "القسم تحت الصيانة حالياً" else "This section is under maintenance" }
            // Global maintenance never hides the startup, activation, sync, settings or player screens.
            val appMaintenanceActive = remoteUiConfig.value.maintenanceMode && screen.value !in setOf(
                AppScreen.Startup,
                AppScreen.Activate,
                AppScreen.Sync,
                AppScreen.PlaylistDevice,
                AppScreen.Settings,
            ) && screen.value !is AppScreen.Player
            // Three checks run in order: app-wide maintenance, a hidden catalog type, then
            // disabled matches. The first that applies replaces the screen.
            if (appMaintenanceActive) {
                GoldModuleMaintenanceScreen(
                    message = remoteUiConfig.value.maintenanceMessage.ifBlank {
                        if (strings.isArabic) "البرنامج تحت الصيانة حالياً" else "App under maintenance"
                    },
                    onBack = remember { { screen.value = AppScreen.Settings } },
                )
            } else if (currentTypeHidden) {
                GoldModuleMaintenanceScreen(
                    message = currentTypeMessage,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
            } else if (screen.value == AppScreen.Matches && !remoteUiConfig.value.features.matchesEnabled) {
                GoldModuleMaintenanceScreen(
                    message = if (strings.isArabic) "جدول المباريات متوقف مؤقتاً" else "Matches are unavailable",
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
            } else {
                when (val currentScreen = screen.value) {
                    AppScreen.Startup -> StartupScreen(stage = startupStage.value)
                    // After activation the stack is cleared and the revision is bumped to restart
                    // the activation-keyed effects. Sync then runs the first sync.
                    AppScreen.Activate -> ActivationScreen(
                        formFactor = formFactor,
                        onActivated = {
                            backStack.clear()
                            activationRevision.intValue = activationRevision.intValue + 1
                            screen.value = AppScreen.Sync
                        },
                    )
                    // The flag is true only when strings.home equals this literal exactly, so
                    // renaming that label changes what this screen receives.
                    AppScreen.Profiles -> UserProfileSelectionScreen(formFactor, strings.home == "الرئيسية") { profile ->
                        onProfileSelected(context, backStack, cloudRestoreSlot, profileChosenThisLaunch, screen, profile)
                    }
                    // Retry increments syncAttempt, which restarts the sync effect.
                    AppScreen.Sync -> InitialSyncScreen(
                        formFactor = formFactor,
                        progress = syncProgress.intValue,
                        stage = syncStage.value,
                        error = syncError.value,
                        onRetry = { syncAttempt.intValue = syncAttempt.intValue + 1 },
                    )
                    // Each Home navigation callback below ignores taps while a manual refresh is
                    // running.
                    AppScreen.Home -> HomeScreen(
                        formFactor = formFactor,
                        theme = homeTheme.value,
                        s = strings,
                        subscriptionStatus = subscriptionStatus.value,
                        isRefreshing = isRefreshing.value,
                        onSearchClick = {
                            if (!isRefreshing.value) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Search,
                                )
                            }
                        },
                        onRefreshClick = {
                            refreshContent(
                                scope,
                                isRefreshing,
                                systemArabic,
                                context,
                                language,
                                refreshMessage,
                                identity,
                                lastRemoteRefreshRequestMs,
                                remoteUiConfig,
                                contentRefreshPolicy,
                                sportsFeedMutex,
                                lastSportsFetchElapsedMs,
                                lastSportsFetchDeviceDay,
                                foregroundRefreshRequested,
                                subscriptionStatus
                            )
                        },
                        onMessagesClick = {
                            if (!isRefreshing.value) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Messages,
                                )
                            }
                        },
                        onDownloadsClick = {
                            onOpenDownloads(formFactor, isRefreshing, focusManager, backStack, remoteUiConfig, screen)
                        },
                        onMatchesClick = {
                            if (!isRefreshing.value) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Matches,
                                )
                            }
                        },
                        onSportsClick = {
                            if (!isRefreshing.value) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Sports,
                                )
                            }
                        },
                        onSettingsClick = {
                            if (!isRefreshing.value) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Settings,
                                )
                            }
                        },
                        remoteUiConfig = remoteUiConfig.value,
                        onCategorySelect = { type ->
                            if (!isRefreshing.value) {
                                // Opening Movies or Series from Home clears that type's saved
                                // catalog navigation, so the catalog starts fresh.
                                if (type == ContentType.MOVIE || type == ContentType.SERIES) {
                                    CatalogNavigationStore.clear(type)
                                }
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Catalog(type),
                                )
                            }
                        },
                        onSourceSelected = { source ->
                            onSourcePickedIfIdle(scope, isRefreshing, context, backStack, screen, syncAttempt, source)
                        },
                        onPlayMovie = { movieId ->
                            if (!isRefreshing.value) {
                                val movie = ContentRepository.find(movieId)
                            if (movie?.type == ContentType.MOVIE) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Details(movieId),
                                )
                            }
                            navigate(
                                focusManager,
                                backStack,
                                remoteUiConfig,
                                screen,
                                AppScreen.Player(movieId),
                            )
                            }
                        },
                        onDetails = { contentId ->
                            if (!isRefreshing.value) {
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Details(contentId),
                                )
                            }
                        },
                    )
                    AppScreen.Search -> SearchScreen(
                        formFactor = formFactor,
                        strings = strings,
                        onBack = {
                            SearchSessionStore.clear()
                            goBack(focusManager, backStack, screen, exitDialog)
                        },
                        onItem = { item ->
                            if (item.type == ContentType.CHANNEL) {
                                // Choosing a channel from search builds a queue of every channel
                                // id in repository order, so the player can move between channels.
                                val channels = ContentRepository.content
                                    .filter { it.type == ContentType.CHANNEL }
                                    .map { it.id }
                                navigate(
                                    focusManager,
                                    backStack,
                                    remoteUiConfig,
                                    screen,
                                    AppScreen.Player(item.id, channels),
                                )
                            } else {
                                // Other content types open the details screen.
                                navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Details(item.id))
                            }
                        },
                    )
                    AppScreen.Messages -> MessagesScreen(
                        formFactor = formFactor,
                        strings = strings,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    AppScreen.Downloads -> DownloadsScreen(
                        formFactor = formFactor,
                        strings = strings,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onPlay = { mediaId -> navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Player(mediaId)) },
                    )
                    AppScreen.Matches -> MatchesScreen(
                        formFactor = formFactor,
                        strings = strings,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onSports = { navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Sports) },
                    )
                    AppScreen.Sports -> SportsScreen(
                        formFactor = formFactor,
                        strings = strings,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    AppScreen.SpeedTest -> SpeedTestScreen(
                        formFactor = formFactor,
                        strings = strings,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    // The config callback applies runtime settings before storing the new config,
                    // the same order the other config paths use.
                    AppScreen.ServerStatus -> ServerStatusScreen(
                        formFactor = formFactor,
                        strings = strings,
                        initialConfig = remoteUiConfig.value,
                        onConfigUpdated = {
                            RemoteRuntimeSettings.apply(it.runtime)
                            remoteUiConfig.value = it
                        },
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    is AppScreen.Catalog -> CatalogScreen(
                        formFactor = formFactor,
                        s = strings,
                        type = currentScreen.type,
                        playbackMode = playbackMode.value,
                        playbackControlsVisible = false,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onHome = {
                            backStack.clear()
                            screen.value = AppScreen.Home
                        },
                        onTypeSelected = { type ->
                            if (currentScreen.type != type) {
                                if (type == ContentType.MOVIE || type == ContentType.SERIES) {
                                    CatalogNavigationStore.clear(type)
                                }
                                // Switching type replaces the catalog screen without pushing onto
                                // the back stack, so Back leaves the catalog in one step.
                                screen.value = AppScreen.Catalog(type)
                            }
                        },
                        onOpen = { item, queue ->
                            navigate(
                                focusManager,
                                backStack,
                                remoteUiConfig,
                                screen,
                                if (item.type == ContentType.CHANNEL) AppScreen.Player(item.id, queue) else AppScreen.Details(item.id),
                            )
                        },
                    )
                    is AppScreen.Details -> DetailsScreen(
                        formFactor = formFactor,
                        s = strings,
                        mediaId = currentScreen.mediaId,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onPlay = { mediaId -> navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Player(mediaId)) },
                    )
                    is AppScreen.Player -> PlayerScreen(
                        formFactor = formFactor,
                        strings = strings,
                        mediaId = currentScreen.mediaId,
                        playbackMode = playbackMode.value,
                        showNetworkOverlay = AppSettingsStore.networkOverlay(context),
                        reportEnabled = remoteUiConfig.value.features.reportIssueEnabled,
                        channelQueueIds = currentScreen.queueIds,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    // Settings and the playlist device screen share one composable; the playlist
                    // device entry opens on accounts. The source picker here starts its action
                    // without the refresh check used on Home.
                    AppScreen.Settings, AppScreen.PlaylistDevice -> SettingsScreen(
                        formFactor = formFactor,
                        s = strings,
                        theme = homeTheme.value,
                        language = language.value,
                        openOnAccounts = currentScreen == AppScreen.PlaylistDevice,
                        onThemeSelected = { theme ->
                            onHomeThemeChanged(context, homeTheme, theme)
                        },
                        onLanguageSelected = { selected ->
                            onLanguageChanged(context, language, selected)
                        },
                        onSourceSelected = { source ->
                            onSourcePicked(
                                scope,
                                context,
                                backStack,
                                screen,
                                syncAttempt,
                                source,
                            )
                        },
                        onSpeedTest = {
                            navigate(
                                focusManager,
                                backStack,
                                remoteUiConfig,
                                screen,
                                AppScreen.SpeedTest,
                            )
                        },
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                }
            }

            // Confirm finishes the activity; dismiss only hides the dialog.
            if (exitDialog.value) {
                GoldDialog(
                    title = strings.exitTitle,
                    confirmLabel = strings.exitYes,
                    dismissLabel = strings.exitNo,
                    onConfirm = { onExitConfirmed(activity, exitDialog) },
                    onDismiss = { exitDialog.value = false },
                )
            }
            // The activation link carries the URL-encoded device id and key as query parameters
            // and is shown as a QR code.
            if (renewalDialog.value) {
                RenewalDialog(
                    strings = strings,
                    status = subscriptionStatus.value,
                    activationUrl = "https://tvportal.example/activate?device=" +
                        URLEncoder.encode(identity.deviceId, "UTF-8") + "&key=" +
                        URLEncoder.encode(identity.key, "UTF-8"),
                    onDismiss = { renewalDialog.value = false },
                )
            }
            // A required update gets no Later callback. That hides the Later button and makes
            // outside dismissal do nothing.
            appUpdateDialog.value?.let { update ->
                AppUpdateDialog(
                    update = update,
                    isArabic = strings.isArabic,
                    onUpdate = { onUpdateOpen(update, context, appUpdateDialog) },
                    onLater = if (update.required) null else ({ onUpdateLater(context, update, appUpdateDialog) }),
                )
            }

            // Drawn after the screen inside the same box, so it dims Home while a manual refresh
            // runs.
            if (isRefreshing.value && screen.value == AppScreen.Home) {
                Box(
                    modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.34f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier
                            .background(Color(0xEE1A1A20), RoundedCornerShape(16.dp))
                            .padding(horizontal = 28.dp, vertical = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(38.dp),
                            color = GoldYellow,
                            strokeWidth = 3.dp,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = if (strings.isArabic) "جاري تحديث المحتوى…" else "Updating content…",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The toast shows on any screen while refreshMessage is non-null. refreshContent
            // clears it 2.6 s after finishing.
            refreshMessage.value?.let { message ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 26.dp)
                        .background(Color(0xE6222228), RoundedCornerShape(12.dp))
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                ) {
                    Text(message, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Fetches the sports feed (throttled unless forced), merges it with the stored history
// and publishes it, then records the device day of this fetch.
private suspend fun refreshSportsFeedOnly(
    sportsFeedMutex: Mutex,
    identity: DeviceIdentity,
    lastSportsFetchElapsedMs: MutableLongState,
    context: Context,
    lastSportsFetchDeviceDay: MutableState<String>,
    force: Boolean = false,
) {
    // The mutex serializes callers, so two fetches cannot interleave their throttle checks and
    // state writes.
    sportsFeedMutex.withLock {
        val nowElapsed = SystemClock.elapsedRealtime()
        if (force || nowElapsed - lastSportsFetchElapsedMs.longValue >= SPORTS_FEED_MIN_INTERVAL_MS) {
            // The stamp is set before the request, so a failed or null fetch still blocks
            // non-forced retries for 1.5 s.
            lastSportsFetchElapsedMs.longValue = nowElapsed
            // Offset in minutes including daylight saving. Example: UTC+3 gives 10_800_000 /
            // 60_000 = 180.
            val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
            GoldApiClient.sportsFeed(identity.deviceId, identity.key, offsetMinutes)?.also { feed ->
                val cached = withContext(Dispatchers.IO) {
                    // The feed is merged with stored history on IO, and the merged list, not the
                    // raw feed, is published.
                    SportsFeedStore.mergeWithHistory(context, feed)
                }
                ContentRepository.setRemoteHomeContent(matches = cached)
                // The day key is recorded only after a non-null feed, so a failed fetch leaves the
                // day-change check pending.
                lastSportsFetchDeviceDay.value = deviceDayKey(System.currentTimeMillis())
            }
        }
    }
}

/**
 * Fetches remote home content in the UI language and applies the announcements and inbox merge. A
 * new remote config also brings its runtime settings and refresh policy, and all of these are
 * persisted on IO. The sports feed is then refreshed with the same force flag, whether or not the
 * home fetch returned anything. Returns at once when the device is not activated.
 */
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
    if (!ActivationStore.isActivated(context)) return
    val now = SystemClock.elapsedRealtime()
    // Throttle non-forced refreshes that arrive in quick succession.
    if (!force && now - lastRemoteRefreshRequestMs.longValue < 1_500L) return
    // Example: non-forced calls at 5_000 and 6_000 ms elapsed; the second returns early because
    // the gap is under 1_500 ms.
    lastRemoteRefreshRequestMs.longValue = now

    val arabic = AppSettingsStore.isArabicUi(context)
    val remote: RemoteHomeContent? =
        GoldApiClient.remoteHomeContent(identity.deviceId, identity.key, if (arabic) "ar" else "en")
    if (remote != null) {
        ContentRepository.setRemoteHomeContent(remote.announcements)
        remote.announcements?.let { MessageInboxStore.merge(context, it) }
        val remoteConfig = remote.config
        if (remoteConfig != null) {
            RemoteRuntimeSettings.apply(remoteConfig.runtime)
            // Setting the policy restarts the command-generation effect when its generation
            // differs from the current one.
            remoteUiConfig.value = remoteConfig
            contentRefreshPolicy.value = remoteConfig.contentRefresh
            withContext(Dispatchers.IO) {
                RemoteConfigStore.save(context, remoteConfig)
            }
        }
        withContext(Dispatchers.IO) {
            // The home cache is rewritten from the repository's announcements after the update
            // above, with an empty second list.
            RemoteHomeStore.save(context, ContentRepository.announcements, emptyList())
        }
    }
    refreshSportsFeedOnly(
        sportsFeedMutex = sportsFeedMutex,
        identity = identity,
        lastSportsFetchElapsedMs = lastSportsFetchElapsedMs,
        context = context,
        lastSportsFetchDeviceDay = lastSportsFetchDeviceDay,
        force = force,
    )
}

/**
 * Lifecycle callback. ON_START marks the app as foreground and, from the second start on, requests
 * a refresh if the device is activated and the launch update is due. ON_STOP marks the app as
 * background.
 */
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
            AppRuntimeState.foreground = true
            // The first start is only recorded, because the startup effect already checks the same
            // due flag at launch.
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
            AppRuntimeState.foreground = false
        }

        else -> Unit
    }
}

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
    // A generation of 0 or below means no command. If a command is already running this returns
    // false, and the poll tries again 30 s later.
    if (command.generation <= 0L || maintenanceInProgress.value) return false

    val handledGeneration = DeviceMaintenanceStore.lastHandledGeneration(context)
    // A generation that was already handled is acknowledged again and reported as handled without
    // running anything.
    if (handledGeneration >= command.generation) {
        GoldApiClient.acknowledgeMaintenance(identity.deviceId, identity.key, command)
        return true
    }

    maintenanceInProgress.value = true
    try {
        if (command.action == DeviceMaintenanceAction.FULL_RESET) {
            // A full reset is acknowledged before local state is wiped. If the acknowledgement
            // fails nothing is reset, and a later poll retries the command.
            val acknowledged = GoldApiClient.acknowledgeMaintenance(identity.deviceId, identity.key, command)
            if (!acknowledged) return false
            // The generation is marked handled before the local reset runs.
            DeviceMaintenanceStore.markHandled(context, command.generation)
            DeviceMaintenanceStore.fullLocalReset(context)
            backStack.clear()
            screen.value = AppScreen.Activate
            activationRevision.intValue += 1
            return true
        }

        // Other actions run first and are marked handled and acknowledged only when they report
        // success. Example: REFRESH_CONTENT while a silent refresh is already running returns
        // false, so the same generation is tried again on the next poll.
        val executed = when (command.action) {
            DeviceMaintenanceAction.FULL_RESET -> false
            DeviceMaintenanceAction.REFRESH_CONTENT -> runSilentScheduledRefresh(
                context = context,
                appInForeground = appInForeground,
                isRefreshing = isRefreshing,
                autoRefreshInProgress = autoRefreshInProgress,
                scheduledRefreshInProgress = scheduledRefreshInProgress,
                lastSilentRefreshAttemptMs = lastSilentRefreshAttemptMs,
                screen = screen,
                pendingBackgroundCatalogPublish = pendingBackgroundCatalogPublish,
                subscriptionStatus = subscriptionStatus,
                refreshScope = contentRefreshPolicy.value.commandScope,
                forceNow = true
            )
            DeviceMaintenanceAction.CLEAR_CACHE -> {
                DeviceMaintenanceStore.clearTransientCaches(context)
                true
            }
            DeviceMaintenanceAction.RESET_LIBRARY -> {
                // A library reset clears the cached catalog, then runs a forced refresh with the
                // ALL scope.
                ContentRepository.clearCacheAsync(context)
                runSilentScheduledRefresh(
                    context = context,
                    appInForeground = appInForeground,
                    isRefreshing = isRefreshing,
                    autoRefreshInProgress = autoRefreshInProgress,
                    scheduledRefreshInProgress = scheduledRefreshInProgress,
                    lastSilentRefreshAttemptMs = lastSilentRefreshAttemptMs,
                    screen = screen,
                    pendingBackgroundCatalogPublish = pendingBackgroundCatalogPublish,
                    subscriptionStatus = subscriptionStatus,
                    refreshScope = ContentRefreshScope.ALL,
                    forceNow = true
                )
            }
            DeviceMaintenanceAction.FORCE_RESYNC -> runSilentScheduledRefresh(
                context = context,
                appInForeground = appInForeground,
                isRefreshing = isRefreshing,
                autoRefreshInProgress = autoRefreshInProgress,
                scheduledRefreshInProgress = scheduledRefreshInProgress,
                lastSilentRefreshAttemptMs = lastSilentRefreshAttemptMs,
                screen = screen,
                pendingBackgroundCatalogPublish = pendingBackgroundCatalogPublish,
                subscriptionStatus = subscriptionStatus,
                refreshScope = ContentRefreshScope.ALL,
                forceNow = true
            )
            DeviceMaintenanceAction.UNKNOWN -> false
        }

        if (!executed) return false
        DeviceMaintenanceStore.markHandled(context, command.generation)
        // The handled generation is recorded before the acknowledgement is sent.
        GoldApiClient.acknowledgeMaintenance(identity.deviceId, identity.key, command)
        return true
    } finally {
        // Runs on every return path, including the early returns above, so the next command is not
        // blocked.
        maintenanceInProgress.value = false
    }
}

// Opens [next] and pushes the current screen onto the back stack. Player and details screens
// whose content type is disabled by the remote config fall back to that type's catalog.
private fun navigate(
    focusManager: androidx.compose.ui.focus.FocusManager,
    backStack: SnapshotStateList<AppScreen>,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    screen: MutableState<AppScreen>,
    next: AppScreen,
) {
    // Only player and details destinations are checked. Their type is looked up in the repository,
    // and an unknown id counts as allowed.
    val destinationType = when (next) {
        is AppScreen.Player -> ContentRepository.find(next.mediaId)?.type
        is AppScreen.Details -> ContentRepository.find(next.mediaId)?.type
        else -> null
    }

    val destinationAllowed = when (destinationType) {
        ContentType.CHANNEL   -> getRemoteUiConfig(remoteUiConfig).features.liveTvEnabled
        ContentType.MOVIE     -> getRemoteUiConfig(remoteUiConfig).features.moviesEnabled
        ContentType.SERIES    -> getRemoteUiConfig(remoteUiConfig).features.seriesEnabled
        null                  -> true
    }

    // A disabled type redirects to that type's catalog without pushing the current screen, and
    // GoldAppContent shows the maintenance page there.
    if (!destinationAllowed && destinationType != null) {
        setScreen(screen, AppScreen.Catalog(destinationType))
        return
    }

    // Interceptors and focus are cleared before the switch, so the next screen starts without
    // leftover handlers or focus.
    RemoteInputBus.clearAllInterceptors()
    focusManager.clearFocus(force = true)
    // The current screen is pushed only when it is not equal to the destination, so reopening the
    // same screen adds no duplicate entry.
    if (getScreen(screen) != next) backStack.add(getScreen(screen))
    setScreen(screen, next)
}

/**
 * Pops the last stacked screen. With an empty stack, Home and Profiles open the exit dialog and
 * any other screen returns to Home. Example: after Home, Catalog, Details, two presses return to
 * Catalog and then Home, and a third opens the exit dialog.
 */
private fun goBack(
    focusManager: androidx.compose.ui.focus.FocusManager,
    backStack: SnapshotStateList<AppScreen>,
    screen: MutableState<AppScreen>,
    exitDialog: MutableState<Boolean>,
) {
    RemoteInputBus.clearAllInterceptors()
    focusManager.clearFocus(force = true)
    if (backStack.isNotEmpty()) {
        setScreen(screen, backStack.removeAt(backStack.lastIndex))
    } else if (getScreen(screen) == AppScreen.Home || getScreen(screen) == AppScreen.Profiles) {
        setExitDialog(exitDialog, true)
    } else {
        setScreen(screen, AppScreen.Home)
    }
}

/**
 * Manual refresh from Home. isRefreshing is set before launching, so repeated taps return early.
 * The remote home config then refreshes in a parallel child coroutine while the activated source
 * force-syncs, with progress shown in the toast.
 */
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
    if (getIsRefreshing(isRefreshing)) return
    setIsRefreshing(isRefreshing, true)
    scope.launch {
        // Arabic text is used when the language is Arabic, or when it is AUTO and the system
        // language is Arabic. The same rule picks each message below.
        val updatingMessage = if (getLanguage(language) == AppLanguage.ARABIC ||
            (getLanguage(language) == AppLanguage.AUTO && systemArabic)
        ) "جاري التحديث…" else "Updating…"
        setRefreshMessage(refreshMessage, updatingMessage)

        val remoteRefreshTask = launch {
            refreshRemoteHomeConfigQuietly(
                context     = context,
                identity    = identity,
                lastRemoteRefreshRequestMs = lastRemoteRefreshRequestMs,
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
                    context = context,
                    source = source,
                    force = true,
                    onProgress = { progress -> syncProgressMessage(progress, systemArabic, language, refreshMessage) },
                )
                // A source change during the sync counts as failure, so no bookkeeping is done for
                // the old source.
                if (!result.isSuccess || SourceSession.currentFingerprint() != source.stableSourceFingerprint()) {
                    val failedMessage = if (getLanguage(language) == AppLanguage.ARABIC || (getLanguage(language) == AppLanguage.AUTO && systemArabic)) "فشل التحديث — حاول مرة أخرى" else "Update failed — try again"
                    setRefreshMessage(refreshMessage, failedMessage)
                } else {
                    // Success satisfies any pending foreground refresh request and records both
                    // the normal and the extra refresh.
                    setForegroundRefreshRequested(foregroundRefreshRequested, false)
                    PlaylistUpdateStore.markSuccessfulSync(context)
                    PlaylistUpdateStore.markExtraRefreshSuccess(context)
                    result.getOrNull()?.expiresAtEpochSeconds?.let { expiresAt ->
                        if (expiresAt > 0L && SourceSession.currentFingerprint() == source.stableSourceFingerprint()) {
                            ActivationStore.saveExpiry(context, expiresAt)
                        }
                    }
                    // The status is resolved from the stored source after the expiry is saved, so
                    // it reflects the new value.
                    val status = SubscriptionStatusResolver.resolve(ActivationStore.source(context))
                    setSubscriptionStatus(subscriptionStatus, status)

                    val updatedMessage = if (getLanguage(language) == AppLanguage.ARABIC || (getLanguage(language) == AppLanguage.AUTO && systemArabic)) "تم التحديث ✓" else "Updated ✓"
                    setRefreshMessage(refreshMessage, updatedMessage)
                }
            }
        } finally {
            // Joining before clearing isRefreshing keeps the overlay up until both the sync and
            // the home config refresh have finished.
            remoteRefreshTask.join()
            setIsRefreshing(isRefreshing, false)
        }
        // If the device is not activated, the try block does nothing and the toast keeps the
        // updating text for 2.6 s.
        delay(2600)
        setRefreshMessage(refreshMessage, null)
    }
}

/**
 * Forced home config refresh for the manual path. force skips the 1.5 s throttle and forces the
 * sports fetch, and ordinary exceptions are swallowed so they cannot break the manual refresh.
 */
private suspend fun refreshRemoteHomeConfigQuietly(
    context: Context,
    identity: DeviceIdentity,
    lastRemoteRefreshRequestMs: MutableLongState,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    contentRefreshPolicy: MutableState<ContentRefreshConfig>,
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
        throw e
    } catch (e: Exception) {
        // Refresh failures are ignored; cancellation is propagated.
    }
}

/**
 * Example: progress 42 in English mode becomes Updating 42%, a bullet, then the stage text. Each
 * callback overwrites the toast.
 */
private fun syncProgressMessage(
    progress: SourceSyncManager.SyncProgress,
    systemArabic: Boolean,
    language: MutableState<AppLanguage>,
    refreshMessage: MutableState<String?>
) {
    val arabic =
        language.value == AppLanguage.ARABIC ||
            (language.value == AppLanguage.AUTO && systemArabic)
    val message =
        if (arabic) "جاري التحديث ${progress.percent}% • ${progress.stage}"
        else "Updating ${progress.percent}% • ${progress.stage}"
    refreshMessage.value = message
}

// Full-screen view for the first source sync: logo, then either the progress
// bar or the failure message with a retry button.
@Composable
private fun InitialSyncScreen(
    formFactor: FormFactor,
    progress: Int,
    stage: String,
    error: String?,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(GoldBackground).padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.gold_logo),
            contentDescription = "Gold App KW",
            modifier = Modifier.size(if (formFactor == FormFactor.TV) 82.dp else 64.dp)
        )
        Spacer(Modifier.height(14.dp))
        Text("GOLD APP KW", color = GoldYellow, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(28.dp))
        // A non-null error replaces the progress view with the message and a Retry button.
        if (error == null) {
            Text("Loading channels, movies and series", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(stage, color = GoldMuted)
            Spacer(Modifier.height(18.dp))
            Box(
                Modifier
                    .width(520.dp)
                    .height(12.dp)
                    .background(Color.White.copy(alpha = .14f), RoundedCornerShape(999.dp))
            ) {
                // The fill fraction is clamped: progress 150 fills the whole bar and -5 fills
                // none, while the label below prints the raw number.
                Box(
                    Modifier
                        .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                        .fillMaxHeight()
                        .background(GoldYellow, RoundedCornerShape(999.dp))
                )
            }
            Spacer(Modifier.height(12.dp))
            Text("$progress%", color = GoldYellow, fontSize = 30.sp, fontWeight = FontWeight.Black)
        } else {
            Text("Source sync failed", color = GoldRed, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(error, color = GoldMuted)
            Spacer(Modifier.height(18.dp))
            FocusSurface(
                Modifier.width(190.dp).height(54.dp),
                formFactor,
                onClick = onRetry,
                normalColor = Color.Black,
                focusedColor = Color.Black,
                normalTextColor = Color.White,
                focusedTextColor = GoldYellow
            ) { textColor ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The label colour is the one the surface passes into the content lambda, so
                    // it follows the focused and unfocused text colours.
                    Text("RETRY", color = textColor, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

// Update prompt; a required update cannot be dismissed from outside the dialog.
@Composable
private fun AppUpdateDialog(
    update: AppUpdateConfig,
    isArabic: Boolean,
    onUpdate: () -> Unit,
    onLater: (() -> Unit)?
) {
    val title = if (isArabic) "تحديث Gold App KW" else "Gold App KW Update"
    val defaultBody = if (update.required) {
        if (isArabic) "يلزم تحديث التطبيق للمتابعة." else "An app update is required to continue."
    } else {
        if (isArabic) "يتوفر تحديث جديد للتطبيق." else "A new app update is available."
    }

    // Outside taps and back dismiss only optional updates, through the same Later handler that
    // defers the prompt.
    AlertDialog(
        onDismissRequest = {
            if (!update.required) onLater?.invoke()
        },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text(if (isArabic) "تحديث" else "UPDATE")
            }
        },
        dismissButton = {
            if (onLater != null) {
                TextButton(onClick = onLater) {
                    Text(if (isArabic) "لاحقًا" else "LATER")
                }
            }
        },
        title = {
            Text(title, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank server message falls back to the default body for a required or optional
                // update.
                Text(
                    update.message.ifBlank { defaultBody },
                    color = Color.DarkGray
                )
                if (update.targetVersionName.isNotBlank()) {
                    Text(
                        text = (if (isArabic) "الإصدار: " else "Version: ") + update.targetVersionName,
                        color = Color.Gray,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}

// Renewal dialog: a title, the days remaining or an expiry notice, and an activation
// QR code with its link.
@Composable
private fun RenewalDialog(
    strings: AppStrings,
    status: SubscriptionStatus,
    activationUrl: String,
    onDismiss: () -> Unit
) {
    // A null day count is shown as 0.
    val days = status.daysRemaining ?: 0
    val title = if (status.expired) strings.expiredTitle else strings.expiresSoonTitle
    val body = if (status.expired) {
        strings.expiredBody
    } else {
        "${strings.expiresSoonBody}\n$days ${strings.daysRemaining}."
    }
    // OK, the close button and tapping outside all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        dismissButton = { RenewalDialogDismissButton(onDismiss) },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(150.dp).background(Color.White, RoundedCornerShape(18.dp)).padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    QrCode(activationUrl, Modifier.fillMaxSize())
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The large day count is hidden once the subscription has expired.
                    if (!status.expired) {
                        Text(days.toString(), color = GoldRed, fontSize = 42.sp, fontWeight = FontWeight.Black)
                        Text(strings.daysRemaining, color = GoldRed, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                    }
                    Text(body, color = Color.DarkGray)
                    Spacer(Modifier.height(10.dp))
                    Text("media-portal.example", color = Color(0xFF8A6F00), fontWeight = FontWeight.Bold)
                }
            }
        }
    )
}

/**
 * Full-screen maintenance page with a fixed title, the given message and one back button that
 * calls onBack.
 */
@Composable
private fun GoldModuleMaintenanceScreen(message: String, onBack: () -> Unit) { Column(Modifier.fillMaxSize().background(GoldBackground).padding(36.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text("GOLD APP KW", color = GoldYellow, fontSize = 30.sp, fontWeight = FontWeight.Black); Spacer(Modifier.height(20.dp)); Text(message, color = Color.White, fontSize = 24.sp); Spacer(Modifier.height(24.dp)); TextButton(onClick = onBack) { Text("عودة") } } }

/**
 * Close button for the renewal dialog, calling the same onDismiss as OK.
 */
@Composable
private fun RenewalDialogDismissButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss) { Text("إغلاق") }

// Converts app screens to and from the token strings used to save and restore navigation state.
private fun AppScreen.savedToken(): String = when (this) {
    // Tokens must match the names restoreAppScreen parses. Example: Player("7", ["3","4"]) becomes
    // player|7|3,4, and Catalog(MOVIE) becomes catalog|MOVIE.
    AppScreen.Startup -> "startup"
    AppScreen.Activate -> "activate"
    AppScreen.Sync -> "sync"
    AppScreen.Profiles -> "profiles"
    AppScreen.Home -> "home"
    AppScreen.Search -> "search"
    AppScreen.Messages -> "messages"
    AppScreen.Downloads -> "downloads"
    AppScreen.Matches -> "matches"
    AppScreen.Sports -> "sports"
    AppScreen.Settings -> "settings"
    AppScreen.PlaylistDevice -> "playlistdevice"
    AppScreen.SpeedTest -> "speedtest"
    AppScreen.ServerStatus -> "serverstatus"
    is AppScreen.Catalog -> "catalog|${type.name}"
    is AppScreen.Player -> "player|$mediaId|${queueIds.joinToString(",")}"
    is AppScreen.Details -> "details|$mediaId"
}

/**
 * Parses a token produced by savedToken. Blank or unknown tokens and invalid parameters return
 * null, which the callers drop or replace with Startup.
 */
private fun restoreAppScreen(token: String): AppScreen? {
    if (token.isBlank()) return null
    // limit = 3 keeps everything after the second bar in the third part. Example: player|7|3,4
    // splits into player, 7 and 3,4.
    val parts = token.split('|', limit = 3)
    return when (parts.firstOrNull()) {
        "startup" -> AppScreen.Startup
        "activate" -> AppScreen.Activate
        "sync" -> AppScreen.Sync
        "profiles" -> AppScreen.Profiles
        "home" -> AppScreen.Home
        "search" -> AppScreen.Search
        "messages" -> AppScreen.Messages
        "downloads" -> AppScreen.Downloads
        "matches" -> AppScreen.Matches
        "sports" -> AppScreen.Sports
        "settings" -> AppScreen.Settings
        "playlistdevice" -> AppScreen.PlaylistDevice
        "speedtest" -> AppScreen.SpeedTest
        "serverstatus" -> AppScreen.ServerStatus
        "catalog" -> parts.getOrNull(1)?.let { runCatching { ContentType.valueOf(it) }.getOrNull() }?.let(AppScreen::Catalog)
        "details" -> parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(AppScreen::Details)
        "player" -> {
            // A player token without a media id is rejected. A missing queue part gives an empty
            // queue.
            val mediaId = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return null
            val queueIds = (parts.getOrNull(2) ?: "").split(',').filter { it.isNotBlank() }
            AppScreen.Player(mediaId = mediaId, queueIds = queueIds)
        }
        else -> null
    }
}

// Read and write accessors for the Compose state held by the app's main screen.

private fun getSavedScreenToken(savedScreenTokenState: MutableState<String>): String =
    savedScreenTokenState.value

private fun setSavedScreenToken(savedScreenTokenState: MutableState<String>, value: String) {
    savedScreenTokenState.value = value
}

private fun getSavedBackStackTokenBlob(savedBackStackTokenBlobState: MutableState<String>): String =
    savedBackStackTokenBlobState.value

private fun setSavedBackStackTokenBlob(savedBackStackTokenBlobState: MutableState<String>, value: String) {
    savedBackStackTokenBlobState.value = value
}

/**
 * navigate and goBack use this to read the live screen at call time rather than a value captured
 * in a lambda.
 */
internal fun getScreen(screenState: MutableState<AppScreen>): AppScreen =
    screenState.value

/**
 * A write that changes the value recomposes GoldAppContent and restarts the effects keyed on
 * screen.
 */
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
        // Same encoding as the SideEffect in GoldApp, so restoreAppScreen can read the output of
        // either writer.
        setSavedScreenToken(savedScreenTokenState, getScreen(screenState).savedToken())
        setSavedBackStackTokenBlob(savedBackStackTokenBlobState, backStack.joinToString("\u001e") { it.savedToken() })
    }

private fun getExitDialog(exitDialogState: MutableState<Boolean>): Boolean =
    exitDialogState.value

private fun setExitDialog(exitDialogState: MutableState<Boolean>, value: Boolean) {
    exitDialogState.value = value
}

private fun getStartupBackTapCount(startupBackTapCountState: MutableIntState): Int =
    startupBackTapCountState.intValue

private fun setStartupBackTapCount(startupBackTapCountState: MutableIntState, value: Int) {
    startupBackTapCountState.intValue = value
}

private fun getStartupLastBackTapMs(startupLastBackTapMsState: MutableLongState): Long =
    startupLastBackTapMsState.longValue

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

/**
 * refreshContent reads this to reject a second manual refresh.
 */
internal fun getIsRefreshing(isRefreshingState: MutableState<Boolean>): Boolean =
    isRefreshingState.value

private fun setIsRefreshing(isRefreshingState: MutableState<Boolean>, value: Boolean) {
    isRefreshingState.value = value
}

private fun getAutoRefreshInProgress(autoRefreshInProgressState: MutableState<Boolean>): Boolean =
    autoRefreshInProgressState.value

internal fun setAutoRefreshInProgress(autoRefreshInProgressState: MutableState<Boolean>, value: Boolean) {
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
 * refreshContent calls this after a successful sync.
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

private fun getAppUpdateDialog(appUpdateDialogState: MutableState<AppUpdateConfig?>): AppUpdateConfig? =
    appUpdateDialogState.value

private fun setAppUpdateDialog(appUpdateDialogState: MutableState<AppUpdateConfig?>, value: AppUpdateConfig?) {
    appUpdateDialogState.value = value
}

private fun getSyncProgress(syncProgressState: MutableIntState): Int =
    syncProgressState.intValue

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

private fun getSyncError(syncErrorState: MutableState<String?>): String? =
    syncErrorState.value

private fun setSyncError(syncErrorState: MutableState<String?>, value: String?) {
    syncErrorState.value = value
}

internal fun getSyncAttempt(syncAttemptState: MutableIntState): Int =
    syncAttemptState.intValue

internal fun setSyncAttempt(syncAttemptState: MutableIntState, value: Int) {
    syncAttemptState.intValue = value
}

private fun getRefreshMessage(refreshMessageState: MutableState<String?>): String? =
    refreshMessageState.value

/**
 * Setting null hides the bottom toast.
 */
internal fun setRefreshMessage(refreshMessageState: MutableState<String?>, value: String?) {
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
 * refreshContent clears the request through this on success.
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

/**
 * Background source sync used by the daily, extra, remote-command and maintenance paths. It
 * returns false without syncing when the app is in the background, the device is not activated, or
 * any refresh flag is set. It also returns false for unforced non-command calls within five
 * minutes of the last attempt. Otherwise it holds scheduledRefreshInProgress for one sync and
 * returns true only when the sync succeeded for the still-active source.
 */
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
    if (!appInForeground.value) return false
    if (!ActivationStore.isActivated(context)) return false
    if (isRefreshing.value) return false
    if (autoRefreshInProgress.value) return false
    if (scheduledRefreshInProgress.value) return false
    val nowMs = System.currentTimeMillis()
    // Throttle silent refreshes unless forced or triggered by a remote command.
    if (!forceNow && commandGeneration == null &&
        nowMs - lastSilentRefreshAttemptMs.longValue < SilentRefreshMinIntervalMs) return false
    // Example: an attempt at time T blocks unforced non-command calls until T plus 300_000 ms,
    // whether or not this sync succeeds.
    lastSilentRefreshAttemptMs.longValue = nowMs
    scheduledRefreshInProgress.value = true
    try {
        val source = ActivationStore.source(context)
        // Captured before the sync. If the player was showing, a successful sync sets the
        // pending-publish flag so the publish effect applies the cached catalog once the player
        // closes.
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
        if (!result.isSuccess || SourceSession.currentFingerprint() != capturedSource.stableSourceFingerprint()) return false
        if (onPlayer) pendingBackgroundCatalogPublish.value = true
        val refreshedAtMs = System.currentTimeMillis()
        PlaylistUpdateStore.markSuccessfulSync(context, refreshedAtMs)
        // Only the checkpoint the caller asked for is recorded; a remote command's generation is
        // recorded when one was passed.
        if (dailyCheckpoint) PlaylistUpdateStore.markDailyNinePmRefreshSuccess(context, refreshedAtMs)
        if (extraCheckpoint) PlaylistUpdateStore.markExtraRefreshSuccess(context, refreshedAtMs)
        commandGeneration?.let { PlaylistUpdateStore.markRemoteCommandHandled(context, it) }
        // A returned expiry is saved and published with a "source" tag while the synced source is
        // still active.
        result.getOrNull()?.expiresAtEpochSeconds?.let { expiry ->
            if (SourceSession.currentFingerprint() == capturedSource.stableSourceFingerprint()) {
                ActivationStore.saveExpiry(context, expiry)
                subscriptionStatus.value = SubscriptionStatusResolver.fromExpiry(expiry, "source")
            }
        }
        return true
    } finally {
        // Cleared on every exit, including the failure return, so later refreshes are not blocked.
        scheduledRefreshInProgress.value = false
    }
}

// Switches to the chosen profile; profile-scoped stores are reset only when the profile actually changed.
private fun onProfileSelected(
    context: Context,
    backStack: SnapshotStateList<AppScreen>,
    cloudRestoreSlot: MutableState<String>,
    profileChosenThisLaunch: MutableState<Boolean>,
    screen: MutableState<AppScreen>,
    profileId: String,
) {
    // select reports whether the profile changed. Reselecting the current profile keeps the
    // per-profile favorites, progress, recents, hidden categories, order and cloud resume data as
    // loaded.
    val changed = UserProfileStore.select(context, profileId)
    if (changed) {
        FavoritesStore.onProfileChanged()
        PlaybackProgressStore.onProfileChanged()
        RecentChannelsStore.onProfileChanged()
        HiddenCategoriesStore.onProfileChanged()
        ManualOrderStore.onProfileChanged()
        CloudResumeStore.onUserProfileChanged()
        // Clearing the slot makes the next Home visit force a cloud restore after the longer wait.
        cloudRestoreSlot.value = ""
    }
    // Marked as chosen even when the profile did not change, so startup and sync go straight to
    // Home for the rest of this launch. The stack is cleared so Back from Home asks to exit.
    profileChosenThisLaunch.value = true
    backStack.clear()
    screen.value = AppScreen.Home
}

// Downloads are not offered on TV and are blocked while a refresh is running.
private fun onOpenDownloads(
    formFactor: FormFactor,
    isRefreshing: MutableState<Boolean>,
    focusManager: FocusManager,
    backStack: SnapshotStateList<AppScreen>,
    remoteUiConfig: MutableState<RemoteUiConfig>,
    screen: MutableState<AppScreen>,
) {
    if (!isRefreshing.value && formFactor != FormFactor.TV) {
        navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Downloads)
    }
}

// Ignores the selection while a refresh is already running.
private fun onSourcePickedIfIdle(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    backStack: SnapshotStateList<AppScreen>,
    screen: MutableState<AppScreen>,
    syncAttempt: MutableIntState,
    selectedSource: SourceConfig,
) {
    if (!isRefreshing.value) {
        // The action object is built and invoked inside the coroutine; what it does is defined by
        // ActivateSourceAndSyncAction.
        scope.launch { ActivateSourceAndSyncAction(context, selectedSource, backStack, screen, syncAttempt)() }
    }
}

/**
 * Updates the state for immediate recomposition and persists the choice.
 */
private fun onHomeThemeChanged(
    context: Context,
    homeTheme: MutableState<HomeTheme>,
    value: HomeTheme,
) {
    homeTheme.value = value
    AppSettingsStore.setHomeTheme(context, value)
}

/**
 * The new language changes the strings and restarts the effects keyed on language.
 */
private fun onLanguageChanged(
    context: Context,
    language: MutableState<AppLanguage>,
    value: AppLanguage,
) {
    language.value = value
    AppSettingsStore.setLanguage(context, value)
}

/**
 * Unlike the Home picker, this path does not check isRefreshing before launching.
 */
private fun onSourcePicked(
    scope: CoroutineScope,
    context: Context,
    backStack: SnapshotStateList<AppScreen>,
    screen: MutableState<AppScreen>,
    syncAttempt: MutableIntState,
    selectedSource: SourceConfig,
) {
    scope.launch { ActivateSourceOnlyAction(context, selectedSource, backStack, screen, syncAttempt)() }
}

/**
 * The dialog is closed before finishing. With a null activity, only the dialog closes.
 */
private fun onExitConfirmed(activity: ComponentActivity?, exitDialog: MutableState<Boolean>) {
    exitDialog.value = false
    activity?.finish()
}

// Opens the update link; the dialog stays open when the update is mandatory.
private fun onUpdateOpen(
    update: AppUpdateConfig,
    context: Context,
    appUpdateDialog: MutableState<AppUpdateConfig?>,
) {
    // Starting the view intent is wrapped in runCatching. If no handler exists, a required
    // update's dialog stays open and an optional update's dialog closes.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    if (!update.required) {
        appUpdateDialog.value = null
    }
}

/**
 * Later records a deferral for the target version code and closes the dialog.
 * AppUpdatePromptStore.shouldShow decides on a later Home visit whether the prompt returns.
 */
private fun onUpdateLater(
    context: Context,
    update: AppUpdateConfig,
    appUpdateDialog: MutableState<AppUpdateConfig?>,
) {
    AppUpdatePromptStore.defer(context, update.targetVersionCode)
    appUpdateDialog.value = null
}

/**
 * Splash screen shown while the startup effect decides where to go; the bottom line shows
 * startupStage.
 */
@Composable
private fun StartupScreen(stage: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GoldBackground),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.gold_logo),
            contentDescription = "Gold App KW",
            modifier = Modifier.size(74.dp),
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "GOLD APP KW",
            color = GoldYellow,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(modifier = Modifier.height(14.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = GoldYellow,
            strokeWidth = 3.dp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stage,
            color = GoldMuted,
            fontSize = 13.sp,
        )
    }
}

/**
 * DisposableEffect result that removes the lifecycle observer and marks the app as not foreground
 * when the effect is disposed.
 */
private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
        // Marks the app as background on dispose, as ON_STOP does.
        AppRuntimeState.foreground = false
    }
}

/**
 * Registers the device with its identity proofs and platform. Only a true result marks the device
 * as bound; otherwise the launch effect tries again on the next launch.
 */
private suspend fun registerDeviceRecovery(
    formFactor: FormFactor,
    identity: DeviceIdentity,
    context: Context
) {
    // TV devices register as android_tv, all others as android.
    val platform = if (formFactor == FormFactor.TV) "android_tv" else "android"
    val registered = GoldApiClient.registerDevice(
        deviceId = identity.deviceId,
        key = identity.key,
        platform = platform,
        appVersion = "1.2.0-beta18.2.36-remote-maintenance-rc",
        recoveryProof = identity.recoveryProof,
        previousDeviceKey = identity.previousKey,
        identityProof = identity.identityProof
    ).getOrDefault(false)
    // A failed request counts as not registered.
    if (registered) {
        markDeviceRecoveryBound(context)
    }
}


/** Launch-time cloud sync: pulls the linked cloud profile's resume points once the app starts. */
object CloudModeSync {
    /**
     * Returns the result of CloudResumeStore.pull, passing the force flag through unchanged.
     */
    suspend fun requestLaunchSync(context: Context, key: String, force: Boolean): Boolean =
        CloudResumeStore.pull(context, force)
}
