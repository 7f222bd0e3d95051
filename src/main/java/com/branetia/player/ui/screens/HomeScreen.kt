/*
 * Builds the home screen as one vertically scrolling column. It holds header actions, an optional
 * playlist profile switcher, an announcement, category tiles, featured matches, and shelves for
 * continue watching, favourites and recently added. Which sections appear is decided once per
 * composition from RemoteUiConfig's section list and feature flags. The screen reads the revisions
 * of the repository and stores so the rows recompose when they publish. HomeNavigationStore
 * restores the column scroll and, on TV, the focused shelf item: HomeShelf saves the shelf key,
 * item id and row position whenever an item gains focus, and the column saves its scroll when the
 * screen leaves composition.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.R
import com.branetia.player.ui.HomeTheme
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.HomeNavigationStore
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.MessageInboxStore
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.data.homeFeaturedMatches
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.theme.GoldSurface2
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings

@Composable
fun HomeScreen(
    formFactor: FormFactor,
    theme: HomeTheme,
    s: AppStrings,
    subscriptionStatus: SubscriptionStatus,
    isRefreshing: Boolean,
    onSearchClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onMessagesClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onMatchesClick: () -> Unit,
    onSportsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    remoteUiConfig: RemoteUiConfig,
    onCategorySelect: (ContentType) -> Unit,
    onSourceSelected: (SourceConfig) -> Unit,
    onPlayMovie: (String) -> Unit,
    onDetails: (String) -> Unit,
) {
    // Picks the Arabic text when the strings are Arabic, and the English text otherwise.
    fun tr(en: String, ar: String) = if (s.isArabic) ar else en
    val context = LocalContext.current
    val isTv = formFactor == FormFactor.TV
    val features = remoteUiConfig.features
    val sections = remoteUiConfig.homeSections
    // Sections listed in homeSections still need their feature flag. Matches also need
    // showMatches, the sports shortcut ignores the section list, and the live, movie and series
    // tiles depend only on feature flags.
    val options = HomeRemoteOptions(
        showAnnouncement = "announcement" in sections,
        showQuickCategories = "quick_categories" in sections,
        showMatches = "matches" in sections && remoteUiConfig.showMatches && features.matchesEnabled,
        showSportsShortcut = remoteUiConfig.showSportsShortcut && features.sportsShortcutEnabled,
        showContinueWatching = "continue_watching" in sections && features.continueWatchingEnabled,
        showRecentlyAdded = "recently_added" in sections && features.recentlyAddedEnabled,
        recentlyAddedCount = RemoteRuntimeSettings.getRecentlyAddedCount(),
        showLive = features.liveTvEnabled,
        showMovies = features.moviesEnabled,
        showSeries = features.seriesEnabled,
    )
    // An accent hex that cannot be parsed, such as an empty or malformed string, falls back to
    // GoldYellow. The accent is used only on match cards.
    val accent = runCatching { Color(android.graphics.Color.parseColor(remoteUiConfig.accentHex)) }.getOrDefault(GoldYellow)
    // Read so the rows follow the repository and the stores.
    ContentRepository.revision
    // The favourites, progress and inbox revisions are read for the same reason, so shelves and
    // the unread count stay current.
    FavoritesStore.revision
    PlaybackProgressStore.revision
    MessageInboxStore.revision
    // Read once while this screen stays composed. Its scroll and shelf focus seed the state below.
    val saved = remember { HomeNavigationStore.get() }
    val scroll = rememberScrollState(saved.scrollY)
    DisposableEffect(Unit) { onDispose { HomeNavigationStore.saveScroll(scroll.value) } }
    // A row opens on the saved shelf item; otherwise the first header action takes focus on TV.
    val restoreFocus = isTv && HomeNavigationStore.hasSavedFocus()
    // Continue watching and favourites play a movie or channel directly; a series opens its details.
    val openItem = { item: MediaContent -> if (item.type == ContentType.SERIES) onDetails(item.id) else onPlayMovie(item.id) }

    Column(
        Modifier.fillMaxSize().background(GoldBackground).verticalScroll(scroll)
            .padding(horizontal = if (isTv) 54.dp else 20.dp, vertical = if (isTv) 28.dp else 18.dp),
        verticalArrangement = Arrangement.spacedBy(if (theme == HomeTheme.COMPACT) 12.dp else 20.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.gold_logo), "Gold App KW", Modifier.size(if (isTv) 52.dp else 40.dp))
            Spacer(Modifier.width(12.dp))
            val days = subscriptionStatus.daysRemaining
            // An expired subscription shows 0 days. Expired or 7 days or fewer shows red, so 5
            // days is red and 30 days is neutral; with no day count and not expired, there is no
            // pill.
            if (days != null || subscriptionStatus.expired) {
                StatPill(
                    "${s.subscription} • ${if (subscriptionStatus.expired) 0 else days} ${s.daysRemaining}",
                    if (subscriptionStatus.expired || (days ?: 0) <= 7) GoldRed else GoldSurface2,
                )
            }
            Spacer(Modifier.weight(1f))
            // On TV the search button takes focus on open only when no shelf item is about to
            // restore it, so the two requests do not compete.
            FocusSurface(
                formFactor = formFactor,
                onClick = onSearchClick,
                normalColor = Color.Transparent,
                normalTextColor = Color.White,
                cornerRadius = 10,
                autoRequestFocus = isTv && !restoreFocus,
            ) { c -> Text(s.search, color = c, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(10.dp)) }
            // While a refresh runs, the button shows the refreshing label and presses do nothing.
            HeaderAction(if (isRefreshing) s.refreshing else s.refresh, formFactor, if (isRefreshing) NoOpAction else onRefreshClick)
            val unread = MessageInboxStore.unreadCount()
            // Appends the unread count, for example "Messages (3)", and shows the plain label at
            // zero.
            HeaderAction(if (unread > 0) "${s.messages} ($unread)" else s.messages, formFactor, onMessagesClick)
            // The downloads entry appears off TV only, matching the download buttons on the
            // details screen.
            if (!isTv) HeaderAction(tr("Downloads", "التنزيلات"), formFactor, onDownloadsClick)
            HeaderAction(s.settings, formFactor, onSettingsClick)
        }
        // Profiles load once per composition. The switcher appears only with two or more, and
        // tapping the active profile does nothing.
        val profiles = remember { PlaylistProfilesStore.load(context) }
        if (profiles.size > 1) {
            val active = ActivationStore.source(context)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                profiles.forEach { profile ->
                    FocusSurface(
                        formFactor = formFactor,
                        onClick = { if (profile.source != active) onSourceSelected(profile.source) },
                        selected = profile.source == active,
                        cornerRadius = 10,
                    ) { c -> Text(profile.name, color = c, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
                }
            }
        }
        if (options.showAnnouncement) {
            // Shows only the first announcement flagged for home.
            ContentRepository.announcements.firstOrNull { it.showOnHome }?.let {
                AnnouncementBanner(it.title, it.message, it.tone, formFactor)
            }
        }
        if (options.showQuickCategories) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Hidden categories are filtered out first. The remaining tiles each take weight
                // 1, so two visible tiles split the row in half.
                listOf(
                    Triple(ContentType.CHANNEL, s.live, options.showLive),
                    Triple(ContentType.MOVIE, s.movies, options.showMovies),
                    Triple(ContentType.SERIES, s.series, options.showSeries),
                ).filter { it.third }.forEach { (type, label) ->
                    FocusSurface(
                        modifier = Modifier.weight(1f).height(if (theme == HomeTheme.CINEMA) 92.dp else 68.dp),
                        formFactor = formFactor,
                        onClick = { onCategorySelect(type) },
                    ) { c ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(label, color = c, fontSize = if (isTv) 18.sp else 15.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
        if (options.showMatches) {
            val matches = homeFeaturedMatches(ContentRepository.matches)
            // The whole matches section, title included, is skipped when no featured matches are
            // returned.
            if (matches.isNotEmpty()) {
                SectionTitle(s.matches, s.viewAll, formFactor, onMatchesClick)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    matches.forEach { match ->
                        FocusSurface(
                            modifier = Modifier.weight(1f).height(if (theme == HomeTheme.COMPACT) 96.dp else 112.dp),
                            formFactor = formFactor,
                            onClick = onMatchesClick,
                        ) { c -> MatchCardContent(accent, match, formFactor, match.status.equals("LIVE", true), theme == HomeTheme.COMPACT).invoke(c) }
                    }
                }
            }
        }
        if (options.showSportsShortcut) HeaderAction(s.sports, formFactor, onSportsClick)
        if (options.showContinueWatching) {
            HomeShelf("continue", s.continueWatching, ContentRepository.continueWatching(), theme, formFactor, saved, restoreFocus, openItem)
        }
        // Favourite ids the repository cannot resolve are dropped. With none left, HomeShelf draws
        // nothing.
        HomeShelf(
            "favorites", s.favorites,
            FavoritesStore.all().mapNotNull { ContentRepository.find(it) }, theme, formFactor, saved, restoreFocus, openItem,
        )
        if (options.showRecentlyAdded) {
            // Every recently added item opens its details, including movies and channels, unlike
            // the openItem shelves.
            HomeShelf("recent", s.recentlyAdded, ContentRepository.recentlyAdded(options.recentlyAddedCount), theme, formFactor, saved, restoreFocus) { onDetails(it.id) }
        }
    }
}

/**
 * Horizontal poster shelf. It draws nothing when empty, restores its saved scroll and focus when
 * it is the saved shelf, and records itself as the saved shelf whenever one of its items gains
 * focus.
 */
@Composable
private fun HomeShelf(
    key: String,
    title: String,
    items: List<MediaContent>,
    theme: HomeTheme,
    formFactor: FormFactor,
    saved: HomeNavigationStore.State,
    restoreFocus: Boolean,
    onItem: (MediaContent) -> Unit,
) {
    if (items.isEmpty()) return
    // Poster height is 1.5 times this width, for example 140 × 210 dp for GOLD_MIX.
    val width = when (theme) {
        HomeTheme.COMPACT -> 110.dp
        HomeTheme.CINEMA -> 170.dp
        HomeTheme.GOLD_MIX -> 140.dp
    }
    // Only the shelf whose key was saved reopens at its saved first visible index; the other
    // shelves start at the beginning.
    val rowState = rememberLazyListState(if (saved.shelfKey == key) saved.windowStart else 0)
    SectionTitle(title, formFactor = formFactor)
    LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items, key = { it.id }) { item ->
            var focused by remember { mutableStateOf(false) }
            FocusSurface(
                modifier = Modifier.width(width).height(width * 1.5f),
                formFactor = formFactor,
                onClick = { onItem(item) },
                normalColor = Color.Transparent,
                focusedColor = Color.Transparent,
                onFocusChange = {
                    focused = it
                    if (it) HomeNavigationStore.save(key, item.id, rowState.firstVisibleItemIndex)
                },
                autoRequestFocus = restoreFocus && saved.shelfKey == key && saved.itemId == item.id,
            ) { c -> MediaPosterContent(item, formFactor, focused).invoke(c) }
        }
    }
}
