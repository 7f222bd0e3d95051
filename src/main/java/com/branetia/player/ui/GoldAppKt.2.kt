package com.branetia.player.ui

import android.os.Build
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.AppRuntimeState
import com.branetia.player.ui.data.AppSettingsStore
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.AppUpdatePromptStore
import com.branetia.player.ui.data.CloudRecentChannelsStore
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.ContentRefreshScheduler
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.ManualOrderStore
import com.branetia.player.ui.data.MessageInboxStore
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.data.PlaylistUpdateStore
import com.branetia.player.ui.data.ProfileScope
import com.branetia.player.ui.data.RecentChannelsStore
import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteHomeStore
import com.branetia.player.ui.data.RemoteMessagePollStore
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SourceSession
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SportsFeedStore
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
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.theme.GoldTheme
import com.branetia.player.ui.util.deviceIdentity
import com.branetia.player.ui.util.strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.max

@Composable
fun GoldApp() {
    val formFactor = currentFormFactor()
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val identity = remember(context) { deviceIdentity(context) }
    // Bring the source session and local stores up before anything reads them.
    remember(context, identity.key) {
        // Without activation the session starts from a default SourceConfig.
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
        val homeContent = RemoteHomeStore.load(context)
        ContentRepository.setRemoteHomeContent(homeContent.first)
        ContentRepository.setRemoteHomeContent(matches = SportsFeedStore.load(context))
        // The value is unused; remember only makes this setup run once per context and identity
        // key.
        true
    }
    var savedScreenToken by rememberSaveable { mutableStateOf("") }
    var savedBackStackTokenBlob by rememberSaveable { mutableStateOf("") }
    // Computed once. The token is only non-blank when saved state was restored, because the
    // SideEffect writes it after the first composition.
    val hadRestoredNavigation = remember { savedScreenToken.isNotBlank() }
    // Falls back to Startup when the token is blank or not recognised.
    val screenState = remember { mutableStateOf(restoreAppScreen(savedScreenToken) ?: AppScreen.Startup) }
    var screen by screenState
    val profileChosenThisLaunchState = rememberSaveable { mutableStateOf(false) }
    val profileChosenThisLaunch by profileChosenThisLaunchState
    val backStack = remember {
        mutableStateListOf<AppScreen>().apply {
            // The inverse of the join in the SideEffect. Blank tokens are dropped and tokens that
            // do not restore are skipped, so an empty blob gives an empty stack.
            savedBackStackTokenBlob.split('\u001e').filter { it.isNotBlank() }.forEach { token ->
                restoreAppScreen(token)?.let(::add)
            }
        }
    }
    // Runs after every successful composition, so the saved tokens always follow the current
    // screen and back stack.
    SideEffect {
        savedScreenToken = screen.token
        savedBackStackTokenBlob = backStack.joinToString("\u001e") { it.token }
    }
    val exitDialogState = remember { mutableStateOf(false) }
    var exitDialog by exitDialogState
    val startupBackTapCountState = remember { mutableIntStateOf(0) }
    var startupBackTapCount by startupBackTapCountState
    val startupLastBackTapMsState = remember { mutableLongStateOf(0L) }
    var startupLastBackTapMs by startupLastBackTapMsState
    val homeThemeState = remember(context) { mutableStateOf(AppSettingsStore.homeTheme(context)) }
    val languageState = remember(context) { mutableStateOf(AppSettingsStore.language(context)) }
    val language by languageState
    val playbackModeState = remember(context) { mutableStateOf(AppSettingsStore.playbackMode(context)) }
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    val autoRefreshInProgressState = remember { mutableStateOf(false) }
    var autoRefreshInProgress by autoRefreshInProgressState
    val activationRevisionState = remember { mutableIntStateOf(0) }
    var activationRevision by activationRevisionState
    val cloudRestoreSlotState = remember { mutableStateOf("") }
    var cloudRestoreSlot by cloudRestoreSlotState
    val lastHomeCloudRefreshAtMsState = remember { mutableLongStateOf(0L) }
    var lastHomeCloudRefreshAtMs by lastHomeCloudRefreshAtMsState
    var lastHomeCloudRefreshSlot by remember { mutableStateOf("") }
    val subscriptionStatusState = remember(context) {
        // Only an activated device has a cached expiry. Otherwise the status is resolved from
        // null.
        val expiresAt = if (ActivationStore.isActivated(context)) ActivationStore.source(context).expiresAtEpochSeconds else null
        mutableStateOf(SubscriptionStatusResolver.fromExpiry(expiresAt, "cache"))
    }
    var subscriptionStatus by subscriptionStatusState
    val renewalDialogState = remember { mutableStateOf(false) }
    var renewalDialog by renewalDialogState
    var renewalPromptedThisLaunch by remember { mutableStateOf(false) }
    val appUpdateDialogState = remember { mutableStateOf<AppUpdateConfig?>(null) }
    var appUpdateDialog by appUpdateDialogState
    val installedVersionCode = remember(context) {
        runCatching {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is a Long and toInt() keeps its low 32 bits. If the lookup fails the
            // version is 0, so any enabled update with a positive target counts as newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode.toInt() else @Suppress("DEPRECATION") pkg.versionCode
        }.getOrDefault(0)
    }
    val syncProgressState = remember { mutableIntStateOf(0) }
    var syncProgress by syncProgressState
    val syncStageState = remember { mutableStateOf("Preparing…") }
    var syncStage by syncStageState
    val startupStageState = remember { mutableStateOf("Starting…") }
    var startupStage by startupStageState
    val syncErrorState = remember { mutableStateOf<String?>(null) }
    var syncError by syncErrorState
    val syncAttemptState = remember { mutableIntStateOf(0) }
    val syncAttempt by syncAttemptState
    val refreshMessageState = remember { mutableStateOf<String?>(null) }
    val autoUpdateOnLaunch by remember { mutableStateOf(PlaylistUpdateStore.autoUpdateOnLaunch(context)) }
    val foregroundRefreshRequestedState = remember { mutableStateOf(false) }
    var foregroundRefreshRequested by foregroundRefreshRequestedState
    val remoteUiConfigState = remember(context) {
        val loaded = RemoteConfigStore.load(context)
        RemoteRuntimeSettings.apply(loaded.runtime)
        mutableStateOf(loaded)
    }
    var remoteUiConfig by remoteUiConfigState
    val contentRefreshPolicyState = remember(context) { mutableStateOf(remoteUiConfigState.value.contentRefresh) }
    var contentRefreshPolicy by contentRefreshPolicyState
    val scheduledRefreshInProgressState = remember { mutableStateOf(false) }
    val lastSilentRefreshAttemptMsState = remember { mutableLongStateOf(0L) }
    val pendingBackgroundCatalogPublishState = remember { mutableStateOf(false) }
    var pendingBackgroundCatalogPublish by pendingBackgroundCatalogPublishState
    val maintenanceInProgressState = remember { mutableStateOf(false) }
    val lastRemoteRefreshRequestMsState = remember { mutableLongStateOf(0L) }
    val appInForegroundState = remember { mutableStateOf(true) }
    var appInForeground by appInForegroundState
    // A plain array rather than Compose state, so flipping the flag never recomposes. It survives
    // the observer being re-registered. An observer added to a lifecycle that is already started
    // gets ON_START replayed, and that first event is the launch; the startup effect handles
    // launch-time refresh.
    val seenInitialForegroundStart = remember { booleanArrayOf(false) }

    LaunchedEffect(Unit) {
        ContentRefreshScheduler.ensureScheduled(context)
        AppRuntimeState.setForeground(true)
        if (ActivationStore.isActivated(context) && identity.key.isNotBlank()) {
            launch(Dispatchers.IO) {
                CloudModeSync.requestLaunchSync(context, identity.key, force = false)
            }
        }
        MessageInboxStore.merge(context, ContentRepository.announcements)
        // Offline downloads are not initialised on TV.
        if (formFactor != FormFactor.TV) {
            OfflineDownloadManager.initialize(context)
        }
    }

    val sportsFeedMutex = remember { Mutex() }
    val lastSportsFetchElapsedMsState = remember { mutableLongStateOf(0L) }
    val lastSportsFetchDeviceDayState = remember { mutableStateOf("") }
    val lastSportsFetchDeviceDay by lastSportsFetchDeviceDayState

    // Refresh the remote home config shortly after Home opens.
    LaunchedEffect(screen, language, activationRevision) {
        if (screen == AppScreen.Home && ActivationStore.isActivated(context)) {
            // The effect is cancelled if the screen, language or activation revision changes
            // within this delay.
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
        // Only true when an earlier fetch recorded a day. Before any fetch, Home alone does not
        // trigger a sports fetch.
        val dayChanged = lastSportsFetchDeviceDay.isNotEmpty() && lastSportsFetchDeviceDay != deviceDayKey(System.currentTimeMillis())
        if (screen == AppScreen.Matches || screen == AppScreen.Sports || dayChanged) {
            refreshSportsFeedOnly(sportsFeedMutex, identity, lastSportsFetchElapsedMsState, context, lastSportsFetchDeviceDayState, dayChanged)
        }
        while (appInForeground && screen in listOf(AppScreen.Home, AppScreen.Matches, AppScreen.Sports)) {
            val now = System.currentTimeMillis()
            // The wait is at least one second, plus 350 ms, so the device day key has already
            // rolled when the fetch runs. For example, at 23:59:59.500 the 500 ms until midnight
            // is raised to 1000 ms, giving 1350 ms. Ten minutes before midnight it gives 600350
            // ms.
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
        val slot = ProfileScope.current()
        val forceProfileRestore = cloudRestoreSlot != slot
        // A new or changed profile waits longer before restoring.
        delay(if (forceProfileRestore) 6_000L else 350L)
        // Activation and content are not keys of this effect, so they can change during the wait
        // without restarting it. They are checked again here.
        if (screen != AppScreen.Home || !ActivationStore.isActivated(context) || !ContentRepository.hasRealContent()) {
            return@LaunchedEffect
        }
        val now = SystemClock.elapsedRealtime()
        val sameSlot = lastHomeCloudRefreshSlot == slot
        // A repeat visit on the same profile within 25 seconds is skipped. A profile change always
        // restores.
        if (!forceProfileRestore && sameSlot && now - lastHomeCloudRefreshAtMs < 25_000L) {
            return@LaunchedEffect
        }
        val linked = CloudResumeStore.restoreLinkedSession(context)
        if (linked) {
            CloudRecentChannelsStore.restore(context)
        }
        // The slot and time are recorded even when no linked session was restored, so the throttle
        // applies either way.
        cloudRestoreSlot = slot
        lastHomeCloudRefreshSlot = slot
        lastHomeCloudRefreshAtMs = SystemClock.elapsedRealtime()
    }

    // App update prompt: shown on Home only when a newer version is published.
    LaunchedEffect(screen, remoteUiConfig.appUpdate, installedVersionCode) {
        if (screen != AppScreen.Home) return@LaunchedEffect
        val update = remoteUiConfig.appUpdate
        // All three conditions are required. Otherwise the dialog is cleared, so a prompt
        // disappears once the update is disabled or already installed.
        if (update.enabled && update.targetVersionCode > installedVersionCode && update.url.isNotBlank()) {
            if (AppUpdatePromptStore.shouldShow(context, update)) {
                appUpdateDialog = update
            }
        } else {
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
            // The wait comes before each request, so the first poll happens 12 seconds after Home
            // appears. Any key change restarts the wait.
            delay(12_000L)
            val generation = RemoteMessagePollStore.generation(context)
            // The language code comes from the stored setting at poll time, not from the language
            // state key.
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
                // The generation is saved even when nothing changed, so the next poll sends the
                // latest one.
                RemoteMessagePollStore.saveGeneration(context, feed.generation)
            }
        }
    }

    val systemArabic = remember { Locale.getDefault().language.equals("ar", ignoreCase = true) }
    val strings = strings(language, systemArabic)
    // The app UI always lays out left to right.
    val layoutDirection = LayoutDirection.Ltr

    DisposableEffect(activity, autoUpdateOnLaunch) {
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    appInForeground = true
                    AppRuntimeState.setForeground(true)
                    // Only an ON_START after the first one, meaning a return from the background,
                    // can request a foreground refresh.
                    if (seenInitialForegroundStart[0]) {
                        if (PlaylistUpdateStore.isAutoUpdateOnLaunchDue(context)) {
                            foregroundRefreshRequested = true
                        }
                    } else {
                        seenInitialForegroundStart[0] = true
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    appInForeground = false
                    AppRuntimeState.setForeground(false)
                }
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }

    LaunchedEffect(Unit) {
        RemoteInputBus.clearAllInterceptors()
        if (!ActivationStore.isActivated(context)) {
            screen = AppScreen.Activate
            return@LaunchedEffect
        }

        val source = ActivationStore.source(context)
        SourceSession.initialize(source)
        val sourceFingerprint = source.stableSourceFingerprint()

        // Restored navigation keeps the restored screen and skips Profiles. It only falls back to
        // Sync when neither memory nor the disk cache has content.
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

        // Evaluated before any cache work, so both exits below use the same due decision.
        val policy = PlaylistUpdateStore.isAutoUpdateOnLaunchDue(context)
        if (ContentRepository.hasRealContent()) {
            screen = if (profileChosenThisLaunch) AppScreen.Home else AppScreen.Profiles
            if (policy) foregroundRefreshRequested = true
            return@LaunchedEffect
        }

        startupStage = "Loading saved library…"
        val cache = ContentRepository.readCacheAsync(context, sourceFingerprint)
        // This effect is keyed on Unit and is not cancelled when the screen changes. If the screen
        // moved away from Startup during the cache read, for example by the triple back press,
        // startup stops here.
        if (screen != AppScreen.Startup) return@LaunchedEffect
        if (cache == null || cache.content.isEmpty()) {
            if (screen == AppScreen.Startup) screen = AppScreen.Sync
            return@LaunchedEffect
        }
        ContentRepository.applyCacheAsync(cache)

        // The same check as above, after applying the cache, which also suspends.
        if (screen != AppScreen.Startup) return@LaunchedEffect

        screen = if (profileChosenThisLaunch) AppScreen.Home else AppScreen.Profiles
        if (policy) {
            foregroundRefreshRequested = true
        }
    }

    // Handle a requested foreground refresh once no other refresh is running.
    LaunchedEffect(Unit) {
        // Emits whenever the request flag or either busy flag changes. A request that arrives
        // during a refresh stays set and runs when the busy flag clears. A request blocked by the
        // background or player checks is re-evaluated only when one of these three values next
        // changes.
        snapshotFlow { Triple(foregroundRefreshRequested, isRefreshing, autoRefreshInProgress) }
            .collect { (requested, refreshing, autoRunning) ->
                if (!requested || refreshing || autoRunning) return@collect
                if (!appInForeground || screen is AppScreen.Player || !ActivationStore.isActivated(context)) return@collect
                // Both flags are set before launching, so the emission they cause sees autoRunning
                // and cannot start a second sync.
                foregroundRefreshRequested = false
                autoRefreshInProgress = true
                launch {
                    try {
                        val source = ActivationStore.source(context)
                        val result = SourceSyncManager.sync(context, source, false)
                        val expiry = result.getOrNull()?.expiresAtEpochSeconds
                        if (expiry != null && expiry > 0L) {
                            subscriptionStatus = SubscriptionStatusResolver.fromExpiry(expiry, "source")
                        }
                    } finally {
                        // Runs on failure and on cancellation too, so later requests are never
                        // blocked.
                        autoRefreshInProgress = false
                    }
                }
            }
    }

    LaunchedEffect(screen) {
        if (screen !is AppScreen.Player) {
            RemoteInputBus.clearAllInterceptors()
        }
    }

    LaunchedEffect(activationRevision) {
        if (!ActivationStore.isActivated(context)) return@LaunchedEffect
        val source = ActivationStore.source(context)
        val status = SubscriptionStatusResolver.resolve(source)
        val expiresAt = status.expiresAtEpochSeconds
        if (expiresAt != null && expiresAt > 0L) {
            ActivationStore.saveExpiry(context, expiresAt)
        }
        // A resolved status without an expiry falls back to the cached expiry, labelled "cache".
        subscriptionStatus = if (expiresAt != null) {
            status
        } else {
            SubscriptionStatusResolver.fromExpiry(source.expiresAtEpochSeconds, "cache")
        }
    }

    LaunchedEffect(screen, syncAttempt) {
        if (screen != AppScreen.Sync) return@LaunchedEffect
        // A retry increments syncAttempt, which restarts this effect with a clean progress and
        // error state.
        syncProgress = 0
        syncStage = "Preparing source…"
        syncError = null
        val source = ActivationStore.source(context)
        val result = SourceSyncManager.sync(context, source, true, onProgress = { progress, stage ->
            syncProgress = progress
            syncStage = stage
        })
        // Also treated as failure when the active source changed during the sync, or when the sync
        // left no real content.
        if (
            result.isFailure ||
            SourceSession.currentFingerprint() != source.stableSourceFingerprint() ||
            !ContentRepository.hasRealContent()
        ) {
            val message = result.exceptionOrNull()?.message ?: "Source sync failed"
            syncError = message +
                "\n\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644. \u0627\u0644\u0631\u062c\u0627\u0621 \u0625\u0639\u0627\u062f\u0629 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0648\u0627\u0644\u0631\u0627\u0648\u062a\u0631 \u0625\u0630\u0627 \u0627\u0633\u062a\u0645\u0631\u062a \u0627\u0644\u0645\u0634\u0643\u0644\u0629.\nPlease restart the TV/device and router if the problem continues."
            return@LaunchedEffect
        }
        PlaylistUpdateStore.markSuccessfulSync(context)
        PlaylistUpdateStore.markExtraRefreshSuccess(context)
        val expiry = result.getOrNull()?.expiresAtEpochSeconds
        // The expiry is stored only while the session still belongs to the source that was synced.
        if (expiry != null && expiry > 0L && SourceSession.currentFingerprint() == source.stableSourceFingerprint()) {
            ActivationStore.saveExpiry(context, expiry)
            subscriptionStatus = SubscriptionStatusResolver.fromExpiry(expiry, "source")
        }
        syncProgress = 100
        syncStage = "Ready"
        // Gives the 100% and Ready state a frame to show before leaving Sync.
        delay(180L)
        screen = if (profileChosenThisLaunch) AppScreen.Home else AppScreen.Profiles
    }

    // Run a remotely commanded refresh once per new command generation.
    LaunchedEffect(contentRefreshPolicy.commandGeneration, appInForeground) {
        if (!appInForeground || !ActivationStore.isActivated(context)) return@LaunchedEffect
        val generation = contentRefreshPolicy.commandGeneration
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
        // The cache is looked up by the source fingerprint. A cache for another source is never
        // published.
        val cache = ContentRepository.readCacheAsync(context, source.stableSourceFingerprint())
        if (
            cache == null ||
            cache.content.isEmpty() ||
            SourceSession.currentFingerprint() != source.stableSourceFingerprint()
        ) {
            return@LaunchedEffect
        }
        ContentRepository.applyCacheAsync(cache)
        // The flag stays set when no usable cache exists, so a later screen change tries again.
        pendingBackgroundCatalogPublish = false
    }

    // Daily 9 PM refresh, checked every 30 seconds while the app is in the foreground.
    LaunchedEffect(Unit) {
        // The first check runs 30 seconds after launch.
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
                    daily = true,
                )
            }
            delay(30_000L)
        }
    }

    // Optional extra periodic refresh. Reads the policy on every pass.
    LaunchedEffect(Unit) {
        delay(30_000L)
        while (true) {
            // Read once so the due check and the scope come from the same policy.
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
                    extra = true,
                )
            }
            delay(30_000L)
        }
    }

    // Poll the device status every 30 seconds and apply deactivation, maintenance,
    // profile, refresh policy, source and expiry changes.
    LaunchedEffect(Unit) {
        // Compares type, URLs and credentials only. The expiry is left out, so a new expiry is
        // handled as an expiry update and never as a source change.
        fun sameSource(a: SourceConfig, b: SourceConfig): Boolean =
            a.type == b.type &&
                a.m3uUrl == b.m3uUrl &&
                a.baseUrl == b.baseUrl &&
                a.username == b.username &&
                a.password == b.password

        while (true) {
            delay(30_000L)
            // The loop still wakes every 30 seconds. It only skips the request while backgrounded
            // or during activation or sync.
            if (!appInForeground || screen == AppScreen.Activate || screen == AppScreen.Sync) continue
            val remote = GoldApiClient.deviceStatus(identity.deviceId, identity.key)
            // Waiting means the device is no longer activated. Activation, cached content and the
            // back stack are dropped before showing Activate.
            if (remote == DeviceActivationStatus.Waiting) {
                ActivationStore.clear(context)
                ContentRepository.clearCacheAsync(context)
                backStack.clear()
                screen = AppScreen.Activate
                continue
            }
            // Any status other than Waiting or Activated leaves local state untouched.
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
                // After a full reset is handled, the rest of this pass is skipped because the
                // local source no longer applies.
                if (handled && maintenance.action == DeviceMaintenanceAction.FULL_RESET) continue
            }
            val local = ActivationStore.source(context)
            val matchesProfile = remote.profiles.any { sameSource(it.source, local) }
            // The source counts as changed only when the local source matches neither any listed
            // profile nor the main remote source. Switching locally between listed profiles is
            // therefore not overwritten.
            val sourceChanged = !matchesProfile && !sameSource(remote.source, local)
            PlaylistProfilesStore.save(context, remote.profiles)
            // The new policy is also persisted inside the remote config, so it survives a restart.
            if (remote.refreshPolicy != contentRefreshPolicy) {
                contentRefreshPolicy = remote.refreshPolicy
                val updated = remoteUiConfig.copy(contentRefresh = remote.refreshPolicy)
                remoteUiConfig = updated
                withContext(Dispatchers.IO) { RemoteConfigStore.save(context, updated) }
            }
            val remoteGeneration = remote.refreshPolicy.commandGeneration
            val handledGeneration = PlaylistUpdateStore.lastHandledRemoteCommandGeneration(context)
            if (remoteGeneration > handledGeneration) {
                // Launched separately so this 30-second poll keeps running while the refresh
                // works.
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
                val saved = ActivationStore.saveActivated(context, remote.source)
                // The cache is cleared and Sync is shown only if the new source was stored.
                if (saved.isSuccess) {
                    ContentRepository.clearCacheAsync(context)
                    backStack.clear()
                    screen = AppScreen.Sync
                }
            } else {
                val remoteExpiry = remote.source.expiresAtEpochSeconds
                // A changed expiry bumps activationRevision. This re-runs every effect keyed on
                // it: subscription resolution, home config, sports feed and cloud restore.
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
        if (
            screen == AppScreen.Home &&
            !renewalPromptedThisLaunch &&
            (subscriptionStatus.expired || (days != null && days <= 7))
        ) {
            renewalDialog = true
            renewalPromptedThisLaunch = true
        }
    }

    // Disabled on the player, so the player handles back itself.
    BackHandler(enabled = screen !is AppScreen.Player) {
        when (screen) {
            AppScreen.Startup -> {
                // Three quick back presses on the startup screen open the playlist device screen.
                val now = System.currentTimeMillis()
                // Presses at 0, 900 and 1800 ms reach three and open the screen. A gap over 1200
                // ms restarts the count at 1.
                val withinTapWindow = now - startupLastBackTapMs <= 1200L
                startupBackTapCount = if (withinTapWindow) startupBackTapCount + 1 else 1
                startupLastBackTapMs = now
                if (startupBackTapCount >= 3) {
                    startupBackTapCount = 0
                    screen = AppScreen.PlaylistDevice
                }
            }
            // Back is ignored during activation and sync.
            AppScreen.Activate, AppScreen.Sync -> Unit
            AppScreen.Profiles -> exitDialog = true
            AppScreen.Home -> exitDialog = true
            else -> goBack(focusManager, backStack, screenState, exitDialogState)
        }
    }

    GoldTheme {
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
