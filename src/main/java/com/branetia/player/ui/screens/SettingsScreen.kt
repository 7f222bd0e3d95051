/*
 * Shows the settings screen and switches between its pages inside one composable. A remembered
 * page value picks what is drawn. The main page reports its choices back as string keys, and each
 * key becomes either a page name or an action. The profiles, ordering and server status pages
 * return early and take the place of the scaffold, while the accounts, hidden categories and
 * history pages are drawn as rows inside it. Data is read straight from the stores on each
 * composition, and changes go out through the caller's callbacks or the stores' own setters, with
 * longer work run in the screen's coroutine scope.
 */
package com.branetia.player.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.HomeTheme
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.UserProfileStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.AppStrings
import kotlinx.coroutines.launch

private enum class SettingsPage { MAIN, ACCOUNTS, PROFILES, ORDERING, HIDDEN, HISTORY, SERVER_STATUS }

@Composable
fun SettingsScreen(
    formFactor: FormFactor,
    s: AppStrings,
    theme: HomeTheme,
    language: AppLanguage,
    openOnAccounts: Boolean,
    onThemeSelected: (HomeTheme) -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
    onSourceSelected: (SourceConfig) -> Unit,
    onSpeedTest: () -> Unit,
    onBack: () -> Unit,
) {
    // Picks the Arabic or English text by the strings' language; the main page receives it as a
    // function reference.
    fun tr(en: String, ar: String) = if (s.isArabic) ar else en
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flag is read only when this state is first remembered, so a later change to
    // openOnAccounts does not move an open screen to the accounts page.
    var page by remember { mutableStateOf(if (openOnAccounts) SettingsPage.ACCOUNTS else SettingsPage.MAIN) }
    var cloudDialog by remember { mutableStateOf(false) }
    // These are kept as State objects rather than delegated vars, so the speed-up coroutine can
    // set them itself and the main page's label follows.
    val speedTvRunning = remember { mutableStateOf(false) }
    val speedTvDone = remember { mutableStateOf(false) }
    // Holds the ids of history entries picked for clearing; it is remembered at screen level, so a
    // selection outlives a trip back to the main page.
    val selected = remember { mutableStateListOf<String>() }
    val backToMain = { page = SettingsPage.MAIN }
    // This is registered before the early returns below, so system back also takes the full-screen
    // pages back to the main page. On the main page it is disabled, so back reaches whatever
    // handles it outside this screen.
    BackHandler(enabled = page != SettingsPage.MAIN) { backToMain() }

    // These pages replace the whole screen, including the scaffold and the cloud dialog, and each
    // gets backToMain as its own back action.
    when (page) {
        SettingsPage.PROFILES -> return UserProfileManagementPage(formFactor, s.isArabic, backToMain)
        SettingsPage.ORDERING -> return ManualOrderingPage(formFactor, s.isArabic, backToMain)
        // Starts from the stored remote config, and every config it reports is applied to the
        // runtime settings.
        SettingsPage.SERVER_STATUS -> return ServerStatusScreen(
            formFactor = formFactor,
            strings = s,
            initialConfig = RemoteConfigStore.load(context),
            onConfigUpdated = { RemoteRuntimeSettings.apply(it.runtime) },
            onBack = backToMain,
        )
        else -> Unit
    }
    // The dialog is drawn alongside the scaffold rather than in its place, and it is dismissed
    // only by clearing the flag.
    if (cloudDialog) CloudResumeDialog(s.isArabic) { cloudDialog = false }

    // The header's back button mirrors system back: on the main page it leaves through the
    // caller's onBack, and on any other page it returns to the main page.
    ScreenScaffold(
        title = if (page == SettingsPage.ACCOUNTS) tr("ACCOUNTS", "الحسابات") else s.settings,
        subtitle = "",
        formFactor = formFactor,
        backLabel = s.back,
        onBack = { if (page == SettingsPage.MAIN) onBack() else backToMain() },
    ) {
        // A single scrolling column holds whichever row page is current, with rows 8 dp apart.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (page) {
                SettingsPage.ACCOUNTS -> {
                    // The active source and the profile list are read fresh on each composition,
                    // and the row whose source equals the active one is drawn as current.
                    val active = ActivationStore.source(context)
                    val profiles = PlaylistProfilesStore.load(context)
                    // Only the first row asks for focus, and SettingsRow honours that request only
                    // on a TV.
                    profiles.forEachIndexed { index, profile ->
                        val url = profile.source.baseUrl.ifBlank { profile.source.m3uUrl }
                        SettingsRow(formFactor, index == 0, 76, { onSourceSelected(profile.source) }) { c ->
                            PlaylistRowContent(profile.source == active, s.isArabic, profile, url.startsWith("http://")).invoke(c)
                        }
                    }
                }
                SettingsPage.HIDDEN -> {
                    // This bare read ties the page to the revision, so a change to it can
                    // recompose the page and every row re-reads its hidden flag.
                    HiddenCategoriesStore.revision
                    // Collects the categories of every content type into one list, in
                    // ContentType.entries order, so index 0 is the first category of the first
                    // type.
                    val categories = ContentType.entries.flatMap { ContentRepository.allServerCategories(it) }
                    categories.forEachIndexed { index, category ->
                        val hidden = HiddenCategoriesStore.isHidden(category.type, category.id)
                        // Each click stores the opposite of the hidden flag read during this
                        // composition.
                        SettingsRow(formFactor, index == 0, 52, { HiddenCategoriesStore.setHidden(category.type, category.id, !hidden) }) { c ->
                            HiddenCategoryRow(c, category, hidden)
                        }
                    }
                }
                SettingsPage.HISTORY -> {
                    // Read for the same reason as the hidden-categories revision above, so the
                    // list follows changes to playback progress.
                    PlaybackProgressStore.revision
                    val watching = ContentRepository.continueWatching()
                    run {
                        // The clear row always comes first and takes the initial focus. The
                        // coroutine passes a copy of the ids, taken when it runs, together with
                        // the live list.
                        SettingsRow(formFactor, true, 52, { scope.launch { clearWatchingHistory(selected.toList(), selected, context) } }) { c ->
                            Text(tr("CLEAR SELECTED", "مسح المحدد"), color = c, fontWeight = FontWeight.Bold, modifier = Modifier.padding(14.dp))
                        }
                    }
                    // remove returns false when the id was absent, and only then is the id added,
                    // so each click flips membership and an id is never listed twice. The value
                    // passed to the row is the id itself when it is selected and null otherwise,
                    // so the row reads as chosen exactly while it is selected.
                    watching.forEach { media ->
                        SettingsRow(formFactor, false, 52, { if (!selected.remove(media.id)) selected.add(media.id) }) { c ->
                            ChoiceRowContent(SettingsChoice(media.title, media.id), selected.firstOrNull { it == media.id }).invoke(c)
                        }
                    }
                }
                else -> SettingsMainPage(formFactor, s, theme, language, onThemeSelected, onLanguageSelected, onSpeedTest, ::tr, speedTvRunning.value, speedTvDone.value) { next ->
                    when (next) {
                        "cloud" -> cloudDialog = true
                        "speed_tv" -> if (!speedTvRunning.value) {
                            // The flag is set before the launch and checked just above, so
                            // repeated presses during a run start no second coroutine. The action
                            // receives both states so it can update them as it goes.
                            speedTvRunning.value = true
                            scope.launch { speedYourTvAction(context, speedTvRunning, speedTvDone) }
                        }
                        else -> page = SettingsPage.valueOf(next)
                    }
                }
            }
        }
    }
}

/**
 * Draws the main page's sections. Theme and language picks go straight to their callbacks, and
 * every pick in the more section is reported through open as either a SettingsPage name or an
 * action key.
 */
@Composable
private fun SettingsMainPage(
    formFactor: FormFactor,
    s: AppStrings,
    theme: HomeTheme,
    language: AppLanguage,
    onThemeSelected: (HomeTheme) -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
    onSpeedTest: () -> Unit,
    tr: (String, String) -> String,
    speedTvRunning: Boolean,
    speedTvDone: Boolean,
    open: (String) -> Unit,
) {
    val themes = listOf(
        SettingsChoice(tr("Gold mix", "الذهبي"), HomeTheme.GOLD_MIX),
        SettingsChoice(tr("Cinema", "سينما"), HomeTheme.CINEMA),
        SettingsChoice(tr("Compact", "مضغوط"), HomeTheme.COMPACT),
    )
    // The two named languages are shown in their own script, whatever the current language is.
    val languages = listOf(
        SettingsChoice(tr("Automatic", "تلقائي"), AppLanguage.AUTO),
        SettingsChoice("العربية", AppLanguage.ARABIC),
        SettingsChoice("English", AppLanguage.ENGLISH),
    )
    SettingsHeader(tr("THEME", "المظهر"))
    // Only the first theme row may take the initial focus; the language, profile and more rows
    // never do.
    themes.indices.forEach { i -> SettingsRow(formFactor, i == 0, 52, { onThemeSelected(themes[i].value) }) { c -> ChoiceRowContent(themes[i], theme).invoke(c) } }
    SettingsHeader(tr("LANGUAGE", "اللغة"))
    languages.indices.forEach { i -> SettingsRow(formFactor, false, 52, { onLanguageSelected(languages[i].value) }) { c -> ChoiceRowContent(languages[i], language).invoke(c) } }
    SettingsHeader(tr("PROFILES", "البروفايلات"))
    val context = LocalContext.current
    val activeId = UserProfileStore.activeId(context)
    // Every profile row opens the profiles page, whichever profile it shows, and activeId only
    // marks the active one.
    UserProfileStore.all(context).forEach { profile ->
        SettingsRow(formFactor, false, 64, { open(SettingsPage.PROFILES.name) }, userProfileRowContent(profile, activeId, s.isArabic))
    }
    SettingsHeader(tr("MORE", "المزيد"))
    val entries = buildList {
        add(tr("Accounts", "الحسابات") to SettingsPage.ACCOUNTS.name)
        add(tr("Manual ordering", "الترتيب اليدوي") to SettingsPage.ORDERING.name)
        add(tr("Hidden categories", "الأقسام المخفية") to SettingsPage.HIDDEN.name)
        add(tr("Cloud resume", "المتابعة السحابية") to "cloud")
        add(tr("Clear watching history", "مسح سجل المشاهدة") to SettingsPage.HISTORY.name)
        add(s.speedTest to "speed_test")
        // The running flag is checked first, so while both flags are set the in-progress label is
        // shown.
        add(
            (if (speedTvRunning) tr("Speeding up…", "جاري التسريع…") else if (speedTvDone) tr("Speed up your TV ✓", "تسريع التلفاز ✓") else tr("Speed up your TV", "تسريع التلفاز")) to "speed_tv",
        )
    }
    // The speed_test key is handled here and never reaches open. Every other key goes to
    // SettingsScreen, where cloud and speed_tv are actions and anything else goes to
    // SettingsPage.valueOf. A new key must therefore be handled there or be an exact SettingsPage
    // name, or valueOf throws.
    entries.forEach { (label, key) ->
        SettingsRow(formFactor, false, 52, { if (key == "speed_test") onSpeedTest() else open(key) }) { c ->
            Text(label, color = c, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(14.dp))
        }
    }
    // The server status page is offered only while the remote flags allow it.
    if (RemoteConfigStore.load(context).features.serverStatusEnabled) {
        // The remote config is loaded from its store again on every composition of this page.
        SettingsRow(formFactor, false, 52, { open(SettingsPage.SERVER_STATUS.name) }) { c ->
            Text(tr("Server status", "حالة السيرفر"), color = c, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(14.dp))
        }
    }
}

@Composable
private fun SettingsHeader(title: String) {
    Text(title, color = GoldYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
}

/**
 * A focusable row of fixed height in dp that grows by 1% when focused. Its content receives a
 * Color from FocusSurface, and the rows use it as their text colour.
 */
@Composable
private fun SettingsRow(
    formFactor: FormFactor,
    autoFocus: Boolean,
    height: Int,
    onClick: () -> Unit,
    content: @Composable (Color) -> Unit,
) {
    // Initial focus is requested only on a TV, and only when the caller asks for it.
    FocusSurface(
        modifier = Modifier.fillMaxWidth().height(height.dp).padding(vertical = 2.dp),
        formFactor = formFactor,
        onClick = onClick,
        scaleOnFocus = 1.01f,
        autoRequestFocus = autoFocus && formFactor == FormFactor.TV,
        content = content,
    )
}
