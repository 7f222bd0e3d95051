/*
 * Shows one media item's details: poster, ratings, overview, play and favourite buttons, cast and,
 * for a series, season chips above a horizontal row of episode cards. The item is looked up in
 * ContentRepository on every recomposition. Episodes load once per mediaId in a launched effect,
 * which then refreshes metadata and the cloud resume position. The chosen season, the remembered
 * episode and the row scroll are read from and written back to SeriesNavigationStore and
 * SeriesEpisodeScrollStore, so reopening a series restores them. On TV, requestEpisodeFocus and
 * requestPlayFocus move focus between the episode row and the play button; they share three
 * one-slot job holders, so each new request cancels any pending one.
 */
package com.branetia.player.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.SeriesEpisodeScrollStore
import com.branetia.player.ui.data.SeriesNavigationStore
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DetailsScreen(
    formFactor: FormFactor,
    s: AppStrings,
    mediaId: String,
    onBack: () -> Unit,
    onPlay: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Read so the item is looked up again whenever the repository publishes.
    ContentRepository.revision
    // Read for the same reason, so the star on the favourite button follows the store.
    FavoritesStore.revision
    val item = ContentRepository.find(mediaId)
    // Keyed on mediaId, so opening another item starts with an empty list and a fresh loaded flag
    // instead of the previous series' episodes.
    val episodes = remember(mediaId) { mutableStateListOf<MediaContent>() }
    var episodesLoaded by remember(mediaId) { mutableStateOf(false) }
    // Read once per mediaId, so a season or episode saved while this screen is open does not
    // change it until the screen is opened again.
    val savedSeriesState = remember(mediaId) { SeriesNavigationStore.get(mediaId) }
    var season by remember(mediaId) { mutableStateOf(savedSeriesState.season) }
    val episodeRowState = rememberLazyListState()
    // Filled by the episode cards while they are composed and polled by requestEpisodeFocus, which
    // can only focus a card whose requester is in this map.
    val episodeFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val playFocus = remember { FocusRequester() }
    val topControlsBring = remember { BringIntoViewRequester() }
    val episodeSectionBring = remember { BringIntoViewRequester() }
    // One-slot arrays act as shared mutable holders. The focus helpers can store their launched
    // job here and cancel the others' jobs, so an older focus request never lands after a newer
    // one.
    val seasonFocusJob = remember { arrayOfNulls<Job>(1) }
    val verticalFocusJob = remember { arrayOfNulls<Job>(1) }
    val episodeFocusJob = remember { arrayOfNulls<Job>(1) }
    val seriesContainer = item?.type == ContentType.SERIES

    // A series loads its episodes on open; then metadata and the cloud resume position are refreshed.
    LaunchedEffect(mediaId) {
        // The check runs against the repository when the effect starts. A movie or channel skips
        // loading and leaves the episode list empty.
        if (ContentRepository.find(mediaId)?.type == ContentType.SERIES) {
            // On failure the list is left as it was (empty on first open), so the series shows no
            // season chips and no episode cards.
            SourceSyncManager.loadSeriesEpisodes(context, mediaId).onSuccess { loaded ->
                episodes.clear()
                episodes.addAll(loaded)
            }
        }
        // Set even when loading fails or the item is not a series, so the TV focus effect below
        // still runs.
        episodesLoaded = true
        // Both refreshes run only after the episode load finishes, and their failures are
        // swallowed so they cannot cancel the effect or crash the screen.
        runCatching { SourceSyncManager.refreshPreferredMetadata(context, mediaId) }
        runCatching { CloudResumeStore.fetchAndApplyMedia(context, mediaId) }
    }
    // Episodes without a season number are left out. For example, seasons 2, 1, 2 give [1, 2].
    val seasons = episodes.mapNotNull { it.season }.distinct().sorted()
    // Uses the saved or picked season only if it exists. Otherwise it falls back to the lowest
    // one, so a saved 3 with seasons [1, 2] shows 1; with no numbered seasons it is null.
    val currentSeason = season?.takeIf { it in seasons } ?: seasons.firstOrNull()
    // When currentSeason is null this keeps the episodes whose season is also null, so a series
    // with unnumbered episodes still shows them.
    val seasonEpisodes = episodes.filter { it.season == currentSeason }
    // Runs once with false, which does nothing, and again when loading ends. Only then, on TV,
    // does it restore the saved row position for the shown season and run the open-time focus
    // logic.
    LaunchedEffect(episodesLoaded) {
        if (episodesLoaded && formFactor == FormFactor.TV) {
            episodeRowState.scrollToItem(SeriesEpisodeScrollStore.get(mediaId, currentSeason))
            FocusEpisodeOnOpen(
                seriesContainer, episodes, savedSeriesState, seasonEpisodes, seasonFocusJob, verticalFocusJob,
                episodeFocusJob, episodeFocusRequesters, scope, episodeRowState, density, episodeSectionBring,
                playFocus, topControlsBring,
            ).invoke()
        }
    }
    // The dispose lambda keeps the season from when the effect started. Switching seasons or
    // leaving the screen therefore stores the row's first visible index under the season that was
    // being shown.
    DisposableEffect(mediaId, currentSeason) {
        onDispose { SeriesEpisodeScrollStore.save(mediaId, currentSeason, episodeRowState.firstVisibleItemIndex) }
    }

    // Joins whichever parts exist. Year 2020, 95 minutes and genres Drama, Crime give "2020 • 95
    // min • Drama • Crime". Blank genres are dropped, and a missing item gives an empty subtitle.
    ScreenScaffold(
        title = item?.title ?: s.details,
        subtitle = item?.let { listOfNotNull(it.year?.toString(), it.durationMinutes?.let { m -> "$m min" }, it.genres.joinToString(" • ").takeIf { g -> g.isNotBlank() }).joinToString(" • ") }.orEmpty(),
        formFactor = formFactor,
        backLabel = s.back,
        onBack = onBack,
    ) {
        // Until the repository knows mediaId, only the title and back button show; the revision
        // read above recomposes this once the item appears.
        if (item == null) return@ScreenScaffold
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // requestPlayFocus brings this row into view, which scrolls the outer column back up
            // before the play button is focused.
            Row(Modifier.fillMaxWidth().bringIntoViewRequester(topControlsBring), verticalAlignment = Alignment.Top) {
                // Uses the poster and falls back to the backdrop. The size keeps a 2:3 shape: 180
                // × 270 dp on TV, 120 × 180 dp elsewhere.
                RemoteImage(
                    item.posterUrl ?: item.backdropUrl,
                    item.title,
                    Modifier.width(if (formFactor == FormFactor.TV) 180.dp else 120.dp).height(if (formFactor == FormFactor.TV) 270.dp else 180.dp),
                    ContentScale.Crop,
                    640,
                    ArtworkCacheClass.DETAIL,
                )
                Spacer(Modifier.width(20.dp))
                Column(Modifier.weight(1f)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One decimal in the default locale, so 7.84 shows as "7.8" (with a comma
                        // separator in some locales).
                        item.rating?.let { StatPill("${s.rating} ${"%.1f".format(it)}") }
                        item.ageRating.takeIf { it.isNotBlank() }?.let { StatPill("${s.ageRating} $it") }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(s.overview, color = GoldYellow, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(item.overview, color = Color.White, fontSize = 13.sp, maxLines = 6)
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A series plays the remembered episode of the shown season, else its first.
                        val playId = if (seriesContainer) {
                            // Returns null when the shown season has no episodes, and the button
                            // click then does nothing.
                            savedSeriesState.episodeId.takeIf { id -> seasonEpisodes.any { it.id == id } } ?: seasonEpisodes.firstOrNull()?.id
                        } else item.id
                        // Watched fraction 0.5 gives resume, 0.95 gives play again, and 0.01 or no
                        // saved progress gives play.
                        val fraction = playId?.let { PlaybackProgressStore.get(it)?.fraction } ?: 0f
                        val label = when {
                            fraction > 0.949f -> s.playAgain
                            fraction > 0.01f -> s.resume
                            else -> s.play
                        }
                        DetailsButton(label, formFactor, Modifier.focusRequester(playFocus)) { playId?.let(onPlay) }
                        DetailsButton(if (FavoritesStore.contains(item.id)) "★ ${s.favorites}" else "☆ ${s.favorites}", formFactor, Modifier, FavoriteToggleAction(item))
                    }
                }
            }
            // Each cast member shows as "Name (Role)", or just the name when the role is blank.
            if (item.cast.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(s.cast, color = GoldYellow, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(item.cast.joinToString(" • ") { if (it.role.isBlank()) it.name else "${it.name} (${it.role})" }, color = GoldMuted, fontSize = 12.sp)
            }
            if (seriesContainer) {
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A click stores the season both locally and in SeriesNavigationStore, so the
                    // selection survives leaving the screen. The chip marked selected is
                    // currentSeason, which may be the fallback rather than the stored value.
                    seasons.forEach { number ->
                        FocusSurface(
                            modifier = Modifier.height(40.dp),
                            formFactor = formFactor,
                            onClick = { season = number; SeriesNavigationStore.save(mediaId, number) },
                            selected = number == currentSeason,
                        ) { c ->
                            Text("S$number", color = c, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // requestEpisodeFocus brings this row into view when asked to scroll to it, then
                // scrolls within it.
                LazyRow(
                    state = episodeRowState,
                    modifier = Modifier.fillMaxWidth().bringIntoViewRequester(episodeSectionBring),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keyed by episode id, so each card keeps its own FocusRequester as the list
                    // changes.
                    items(seasonEpisodes, key = { it.id }) { episode ->
                        val requester = remember(episode.id) { FocusRequester() }
                        // Registers the card's requester while it is composed and removes it when
                        // the card scrolls away or leaves, so the map holds only cards that can
                        // take focus right now.
                        DisposableEffect(episode.id) {
                            episodeFocusRequesters[episode.id] = requester
                            onDispose { episodeFocusRequesters.remove(episode.id) }
                        }
                        Column(Modifier.width(220.dp)) {
                            FocusSurface(
                                modifier = Modifier.fillMaxWidth().height(110.dp).focusRequester(requester),
                                formFactor = formFactor,
                                onClick = {
                                    SeriesNavigationStore.save(mediaId, episode.season, episode.id)
                                    onPlay(episode.id)
                                },
                            ) { c -> EpisodeInfoContent(episode).invoke(c) }
                            // The offline manager runs off TV only.
                            if (formFactor != FormFactor.TV) {
                                // Read so the download label updates as the manager publishes
                                // changes.
                                OfflineDownloadManager.revision
                                val state = OfflineDownloadManager.state(context, episode.id)
                                Spacer(Modifier.height(6.dp))
                                FocusSurface(
                                    modifier = Modifier.fillMaxWidth().height(34.dp),
                                    formFactor = formFactor,
                                    onClick = { EpisodeDownloadAction(state, context, episode).invoke() },
                                ) { c ->
                                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                        // Shows the download state's name, or an arrow when the
                                        // episode has no download state.
                                        Text(state?.name ?: "↓", color = c, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Play-style button: gold at rest, white when focused, with black text in both cases.
 */
@Composable
private fun DetailsButton(label: String, formFactor: FormFactor, modifier: Modifier, onClick: () -> Unit) {
    FocusSurface(
        modifier = modifier.height(48.dp),
        formFactor = formFactor,
        onClick = onClick,
        normalColor = GoldYellow,
        focusedColor = Color.White,
        normalTextColor = Color.Black,
        focusedTextColor = Color.Black,
    ) { c ->
        Text(label, color = c, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp))
    }
}

// Scrolls the episode row to the target and focuses it once its card is composed.
@OptIn(ExperimentalFoundationApi::class)
internal fun requestEpisodeFocus(
    episodes: List<MediaContent>,
    seasonFocusJob: Array<Job?>,
    verticalFocusJob: Array<Job?>,
    episodeFocusJob: Array<Job?>,
    episodeFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    scope: CoroutineScope,
    episodeRowState: LazyListState,
    detailsDensity: Density,
    episodeSectionBring: BringIntoViewRequester,
    targetEpisodeId: String?,
    scrollToRow: Boolean,
) {
    // The index comes from the passed list and is used as the row position. The list must
    // therefore be the one the row is showing, and an unknown or null id returns without touching
    // any pending job.
    val index = episodes.indexOfFirst { it.id == targetEpisodeId }
    if (index < 0) return
    // Cancels every pending focus job, including play-button moves, so only this latest request
    // can take focus.
    seasonFocusJob[0]?.cancel()
    verticalFocusJob[0]?.cancel()
    episodeFocusJob[0]?.cancel()
    episodeFocusJob[0] = scope.launch {
        if (scrollToRow) episodeSectionBring.bringIntoView()
        // A negative offset places the card 24 dp in from the row's start rather than flush
        // against the edge.
        episodeRowState.scrollToItem(index, -with(detailsDensity) { 24.dp.roundToPx() })
        // The card may not be composed or attached right after the scroll, so this retries up to
        // 10 times at 16 ms intervals, about 160 ms in all. It stops at the first success and
        // gives up silently if every try fails.
        repeat(10) {
            val requester = episodeFocusRequesters[episodes[index].id]
            if (requester != null && runCatching { requester.requestFocus() }.isSuccess) return@launch
            kotlinx.coroutines.delay(16)
        }
    }
}

/**
 * Scrolls the top controls into view and moves focus to the play button, after cancelling any
 * pending episode, season or vertical focus job so none of them can pull focus away afterwards.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun requestPlayFocus(
    episodeFocusJob: Array<Job?>,
    seasonFocusJob: Array<Job?>,
    verticalFocusJob: Array<Job?>,
    scope: CoroutineScope,
    playFocus: FocusRequester,
    topControlsBring: BringIntoViewRequester,
) {
    episodeFocusJob[0]?.cancel()
    seasonFocusJob[0]?.cancel()
    verticalFocusJob[0]?.cancel()
    // Stored in the vertical slot, so a later requestEpisodeFocus cancels it if it is still
    // running.
    verticalFocusJob[0] = scope.launch {
        topControlsBring.bringIntoView()
        runCatching { playFocus.requestFocus() }
    }
}
