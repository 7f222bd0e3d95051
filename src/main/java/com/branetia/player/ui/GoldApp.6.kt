package com.branetia.player.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SearchSessionStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.screens.ActivationScreen
import com.branetia.player.ui.screens.CatalogScreen
import com.branetia.player.ui.screens.DetailsScreen
import com.branetia.player.ui.screens.DownloadsScreen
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
import com.branetia.player.ui.theme.GoldTheme
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.DeviceIdentity
import java.net.URLEncoder
import kotlinx.coroutines.sync.Mutex

@Composable
fun GoldApp(
    modifier: Modifier = Modifier,
    formFactor: FormFactor,
) {
    val context = LocalContext.current
    // The cast throws if GoldApp is hosted by anything other than a ComponentActivity, because the
    // activity is needed for the immersive chrome calls and for exiting.
    val activity = context as ComponentActivity
    val systemArabic = context.resources.configuration.locales[0]?.language == "ar"
    val savedLanguage = GoldPrefs.getLanguageChoice(context)
    // A stored language choice always wins; the system locale is consulted only when nothing was
    // saved. Then Arabic is picked only if the first locale's language is "ar".
    val initialLanguage = if (savedLanguage == null) {
        if (systemArabic) AppLanguage.ARABIC else AppLanguage.ENGLISH
    } else {
        AppLanguage.fromStorage(savedLanguage)
    }
    // Not keyed, so initialLanguage matters only on first composition; later changes go through
    // selectLanguage and this state.
    val language = remember { mutableStateOf(initialLanguage) }
    val activeS = language.value.strings()
    val savedHomeTheme = GoldPrefs.getHomeTheme(context)
    // Keyed on the stored id, so if a recomposition reads a different saved theme the state is
    // rebuilt from it.
    val homeTheme = androidx.compose.runtime.remember(savedHomeTheme) {
        androidx.compose.runtime.mutableStateOf(HomeTheme.fromId(savedHomeTheme))
    }
    // Computed once from the stored activation, trial and grace values. Later changes reach the
    // screen only by writing this state, as refreshContent receives it.
    val subscriptionStatus = remember {
        mutableStateOf(
            SubscriptionGuard.status(
                GoldPrefs.getActivationState(context),
                GoldPrefs.getActivationDay(context),
                GoldPrefs.getServerCheckedAtMs(context),
                GoldPrefs.getTrialStartedAtDay(context),
                GoldPrefs.getGraceStartedAtDay(context),
            )
        )
    }

    // Read once; the effect below re-runs only if this remembered value changes, which it does not
    // during this composition.
    val startupImmersiveState = remember { AppContainer.playbackSettings.getImmersiveFullscreenState()
 }
    androidx.compose.runtime.LaunchedEffect(startupImmersiveState) {
        applyImmersiveChrome(activity, startupImmersiveState)
    }
    // Leaving the composition always restores normal system bars, whatever state was applied at
    // startup.
    DisposableEffect(Unit) {
        onDispose { applyImmersiveChrome(activity, false) }
    }

    // The back stack starts with Startup even when the first screen is Profiles.
    val backStack = remember { mutableStateListOf<AppScreen>(AppScreen.Startup) }
    // An activated device skips the startup screen and goes straight to profile selection.
    val screen = androidx.compose.runtime.remember(Unit) { mutableStateOf(
        if (GoldPrefs.isActivated(context)) AppScreen.Profiles else AppScreen.Startup,
    ) }
    val exitDialog = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // These stage texts start as fixed strings, not from activeS, so they ignore the chosen
    // language until replaced.
    val startupStage = remember { mutableStateOf("تهيئة التطبيق…") }
    val activationRevision = remember { mutableIntStateOf(0) }
    val syncProgress = remember { mutableIntStateOf(0) }
    val syncStage = remember { mutableStateOf("بدء تحميل المحتوى…") }
    val syncError = remember { mutableStateOf<String?>(null) }
    val syncAttempt = remember { mutableIntStateOf(0) }
    val isRefreshing = remember { mutableStateOf(false) }
    val refreshMessage = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val identity = androidx.compose.runtime.remember(Unit) { DeviceIdentity.get(context) }
    val profileChosenThisLaunch = remember { mutableStateOf(false) }
    val cloudRestoreSlot = remember { mutableStateOf<Int?>(null) }
    // These start at 0 and are only handed to refreshContent, which reads and updates them.
    val lastRemoteRefreshRequestMs = remember { mutableLongStateOf(0L) }
    val lastSportsFetchElapsedMs = remember { mutableLongStateOf(0L) }
    val lastSportsFetchDeviceDay = remember { mutableStateOf(0L) }
    val foregroundRefreshRequested = remember { mutableStateOf(false) }
    val contentRefreshPolicy = remember { mutableStateOf<ContentRefreshPolicy?>(null) }
    // One mutex for the whole app session, passed into every refreshContent call so sports feed
    // work does not overlap.
    val sportsFeedMutex = remember { Mutex() }
    val playbackMode = androidx.compose.runtime.remember(Unit) { mutableStateOf(
        PlaybackMode.fromStorage(GoldPrefs.getPlaybackMode(context))
    ) }
    val remoteUiConfig = androidx.compose.runtime.remember(Unit) { mutableStateOf(
        RemoteUiConfig().copy(runtime = RemoteRuntimeSettings.loadCachedDefaults(context))
    ) }
    val renewalDialog = remember { mutableStateOf(false) }
    val appUpdateDialog = remember { mutableStateOf<AppUpdateConfig?>(null) }

    GoldTheme(formFactor = formFactor, language = language.value) {
        Box(modifier = Modifier.fillMaxSize().onKeyEvent(handleKeyEvent(formFactor, focusManager)), contentAlignment = Alignment.TopStart) {
            // Only catalog screens have a content type; every other screen gets null and is never
            // hidden by the per-type flags.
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
                null -> ""
            }.ifBlank { if (activeS.isArabic()) "القسم تحت الصيانة حالياً" else "This section is under maintenance" }
            // Global maintenance never hides the startup, activation, sync, settings or player screens.
            val appMaintenanceActive = remoteUiConfig.value.maintenanceMode && screen.value !in setOf(
                AppScreen.Startup,
                AppScreen.Activate,
                AppScreen.Sync,
                AppScreen.PlaylistDevice,
                AppScreen.Settings,
            ) && screen.value !is AppScreen.Player
            // Order matters: global maintenance is checked before per-section and matches
            // maintenance, so its message wins when several apply.
            if (appMaintenanceActive) {
                GoldModuleMaintenanceScreen(
                    message = remoteUiConfig.value.maintenanceMessage.ifBlank {
                        if (activeS.isArabic()) "البرنامج تحت الصيانة حالياً" else "App under maintenance"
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
                    message = if (activeS.isArabic()) "جدول المباريات متوقف مؤقتاً" else "Matches are unavailable",
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
            } else {
                when (val currentScreen = screen.value) {
                    AppScreen.Startup -> StartupScreen(stage = startupStage.value)
                    AppScreen.Activate -> ActivationScreen(
                        formFactor = formFactor,
                        onActivated = {
                            backStack.clear()
                            activationRevision.intValue = activationRevision.intValue + 1
                            screen.value = AppScreen.Sync
                        },
                    )
                    // The flag is true only when activeS.home equals this literal exactly, so
                    // renaming that label changes what this screen receives.
                    AppScreen.Profiles -> UserProfileSelectionScreen(formFactor, activeS.home == "الرئيسية") { profile ->
                        selectProfile(context, backStack, cloudRestoreSlot, profileChosenThisLaunch, screen, profile)
                    }
                    AppScreen.Sync -> InitialSyncScreen(
                        formFactor = formFactor,
                        progress = syncProgress.intValue,
                        stage = syncStage.value,
                        error = syncError.value,
                        onRetry = { syncAttempt.intValue = syncAttempt.intValue + 1 },
                    )
                    AppScreen.Home -> HomeScreen(
                        formFactor = formFactor,
                        theme = homeTheme.value,
                        s = activeS,
                        subscriptionStatus = subscriptionStatus.value,
                        isRefreshing = isRefreshing.value,
                        onPlaylistLogoClick = {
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
                        onSettingsClick = {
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
                            openDownloads(formFactor, isRefreshing, focusManager, backStack, remoteUiConfig, screen)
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
                        onPlaylistSettingsClick = {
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
                                // Movie and series catalogs reset their saved navigation when
                                // entered from Home; the channel catalog keeps its state.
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
                        onSearchSourceSelected = { source ->
                            selectHomeSource(scope, isRefreshing, context, backStack, screen, syncAttempt, source)
                        },
                        onPlayMovie = { movieId ->
                            if (!isRefreshing.value) {
                                // A movie is sent to Details before Player. Anything else,
                                // including an id find() does not know, goes to Player only.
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
                        s = activeS,
                        onBack = {
                            SearchSessionStore.clear()
                            goBack(focusManager, backStack, screen, exitDialog)
                        },
                        onSelect = { item ->
                            if (item.type == ContentType.CHANNEL) {
                                // The queue is every channel in repository order, not just the
                                // search hits, so the player can step through all channels.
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
                                navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Details(item.id))
                            }
                        },
                    )
                    AppScreen.Messages -> MessagesScreen(
                        formFactor = formFactor,
                        s = activeS,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    AppScreen.Downloads -> DownloadsScreen(
                        formFactor = formFactor,
                        s = activeS,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onPlay = { mediaId -> navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Player(mediaId)) },
                    )
                    AppScreen.Matches -> MatchesScreen(
                        formFactor = formFactor,
                        s = activeS,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onOpenSports = { navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Sports) },
                    )
                    AppScreen.Sports -> SportsScreen(
                        formFactor = formFactor,
                        s = activeS,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    AppScreen.SpeedTest -> SpeedTestScreen(
                        formFactor = formFactor,
                        s = activeS,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    AppScreen.ServerStatus -> ServerStatusScreen(
                        formFactor = formFactor,
                        s = activeS,
                        config = remoteUiConfig.value,
                        onConfigUpdated = {
                            RemoteRuntimeSettings.apply(it.runtime)
                            remoteUiConfig.value = it
                        },
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    is AppScreen.Catalog -> CatalogScreen(
                        formFactor = formFactor,
                        s = activeS,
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
                                // Switching type replaces the catalog screen without pushing to
                                // the back stack; reselecting the current type does nothing.
                                if (type == ContentType.MOVIE || type == ContentType.SERIES) {
                                    CatalogNavigationStore.clear(type)
                                }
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
                        s = activeS,
                        mediaId = currentScreen.mediaId,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                        onPlay = { mediaId -> navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Player(mediaId)) },
                    )
                    is AppScreen.Player -> PlayerScreen(
                        formFactor = formFactor,
                        s = activeS,
                        mediaId = currentScreen.mediaId,
                        playbackMode = playbackMode.value,
                        channelsControlsVisible = false,
                        reportIssueEnabled = remoteUiConfig.value.features.reportIssueEnabled,
                        channelQueue = currentScreen.queueIds,
                        onBack = { goBack(focusManager, backStack, screen, exitDialog) },
                    )
                    // One settings screen serves both routes; only PlaylistDevice opens it on
                    // account selection.
                    AppScreen.Settings, AppScreen.PlaylistDevice -> SettingsScreen(
                        formFactor = formFactor,
                        s = activeS,
                        theme = homeTheme.value,
                        language = language.value,
                        onChooseAccounts = currentScreen == AppScreen.PlaylistDevice,
                        onThemeSelected = { theme ->
                            selectHomeTheme(context, homeTheme, theme)
                        },
                        onLanguageSelected = { selected ->
                            selectLanguage(context, language, selected)
                        },
                        onSourceSelected = { source ->
                            selectSettingsSource(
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

            // Dialogs and overlays are placed after the screen content so they draw on top of it
            // inside this Box.
            if (exitDialog.value) {
                GoldDialog(
                    title = activeS.exitTitle,
                    confirmText = activeS.exitYes,
                    dismissText = activeS.exitNo,
                    onConfirm = { confirmExit(activity, exitDialog) },
                    onDismiss = { exitDialog.value = false },
                )
            }
            if (renewalDialog.value) {
                RenewalDialog(
                    s = activeS,
                    status = subscriptionStatus.value,
                    renewalUrl = "https://tvportal.example/activate?device=" +
                        URLEncoder.encode(identity.deviceId, "UTF-8") + "&key=" +
                        URLEncoder.encode(identity.key, "UTF-8"),
                    onDismiss = { renewalDialog.value = false },
                )
            }
            appUpdateDialog.value?.let { update ->
                AppUpdateDialog(
                    update = update,
                    isArabic = activeS.isArabic(),
                    onUpdate = { startAppUpdate(this, update, context, appUpdateDialog) },
                    onLater = if (update.required) null else ({ postponeAppUpdate(context, update, appUpdateDialog) }),
                )
            }

            // The refresh overlay covers Home only; other screens are not blocked by it.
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
                            text = if (activeS.isArabic()) "جاري تحديث المحتوى…" else "Updating content…",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The toast stays visible for as long as refreshMessage is non-null; it is cleared
            // only by whoever set it.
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
