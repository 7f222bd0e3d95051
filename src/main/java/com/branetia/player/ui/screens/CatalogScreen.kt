/*
 * Builds the catalog screen. A header row of home and content-type buttons sits above one of two
 * browsers: a category list with a poster grid for movies and series, or a category list, a
 * searchable channel list and an inline ExoPlayer preview for live channels. Both browsers restore
 * their last category, focused item and scroll positions from CatalogNavigationStore. D-pad moves
 * go through focusLazyEntry, which focuses a composed entry at once or scrolls to it and retries.
 * Focus requesters live in maps keyed by id, and one-slot Job arrays let each new focus request
 * cancel any pending one. The live preview shares its state holders with playLivePreview,
 * startLiveReconnect and the player, lifecycle and network listeners, and a generation counter
 * discards stale reconnect work.
 */
package com.branetia.player.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentCategory
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.RecentChannelsStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings
import com.branetia.player.ui.util.normalizeArabicSearch
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CatalogScreen(
    formFactor: FormFactor,
    s: AppStrings,
    type: ContentType,
    playbackMode: PlaybackMode,
    playbackControlsVisible: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onTypeSelected: (ContentType) -> Unit,
    onOpen: (MediaContent, List<String>) -> Unit,
) {
    // Target of the requestTop lambdas given to both catalogs, which moveFocusBy calls when focus
    // moves above the first entry; attaching it to the home button makes that button the landing
    // spot.
    val topFocus = remember { FocusRequester() }
    // Used as an expression, so the when must cover every ContentType; a new type needs a title
    // here and an entry in the header list below.
    val title = when (type) {
        ContentType.CHANNEL -> s.live
        ContentType.MOVIE -> s.movies
        ContentType.SERIES -> s.series
    }
    ScreenScaffold(title = title, subtitle = "", formFactor = formFactor, backLabel = s.back, onBack = onBack, contentTopSpacing = 10.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HeaderAction(s.home, formFactor, onHome, Modifier.focusRequester(topFocus))
            // The current type is marked with a bullet prefix. Its button still calls
            // onTypeSelected when clicked.
            listOf(ContentType.CHANNEL to s.live, ContentType.MOVIE to s.movies, ContentType.SERIES to s.series).forEach { (t, label) ->
                HeaderAction(if (t == type) "• $label" else label, formFactor, { onTypeSelected(t) })
            }
        }
        Row(Modifier.fillMaxSize().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Channels get the live browser with its preview player. Movies and series share
            // MediaCatalog, which uses type to pick categories and content.
            if (type == ContentType.CHANNEL) {
                LiveCatalog(formFactor, playbackMode, playbackControlsVisible, RequestFocusAction(topFocus), onOpen)
            } else {
                MediaCatalog(formFactor, type, RequestFocusAction(topFocus), onOpen)
            }
        }
    }
}

/**
 * Shows movie or series categories beside a poster grid. On TV it restores focus to the saved item
 * or category and wires every D-pad direction to explicit focus moves, with the category and grid
 * columns cancelling each other's pending focus jobs.
 */
@Composable
private fun RowScope.MediaCatalog(
    formFactor: FormFactor,
    type: ContentType,
    requestTop: () -> Unit,
    onOpen: (MediaContent, List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    ContentRepository.revision
    // Must be non-empty, because the fallback selection below calls first(), which throws on an
    // empty list.
    val categories = ContentRepository.categories(type)
    val saved = remember(type) { CatalogNavigationStore.get(type) }
    // A saved category is reused only if it still exists. For example, a saved id of a removed
    // category falls back to the first category's id.
    val selected = remember(type) { mutableStateOf(saved.categoryId.takeIf { id -> categories.any { it.id == id } } ?: categories.first().id) }
    val focusedItemId = remember(type) { mutableStateOf(saved.itemId) }
    // Starts at the saved first visible category index and then follows the category list's scroll
    // through the collector below.
    val categoryWindowStart = remember(type) { mutableIntStateOf(saved.categoryFirstVisibleIndex) }
    val categoryListState = rememberLazyListState(saved.categoryFirstVisibleIndex)
    val gridState = rememberLazyGridState(saved.itemFirstVisibleIndex)
    // Stays true until the first TV focus pass, so only that pass restores the saved item or
    // category; later passes only serve pendingFirstItemFocus.
    val initialGridRestorePending = remember(type) { mutableStateOf(true) }
    // Asks the effect below to focus the grid's first visible item; the effect clears it before
    // acting, so each request runs once.
    val pendingFirstItemFocus = remember(type) { mutableStateOf(false) }
    // One-slot arrays let non-composable helpers replace the running job. focusLazyEntry cancels
    // both slots before starting, so only the latest grid or category focus request keeps running.
    val mediaItemFocusJob = remember { arrayOfNulls<Job>(1) }
    val mediaCategoryFocusJob = remember { arrayOfNulls<Job>(1) }
    // Maps entry id to its requester. requestMediaItemFocus reads it to focus an entry that is
    // already composed without scrolling.
    val itemFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val categoryFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // The grid and the row arithmetic in requestMediaItemFocus both use this value, so they always
    // agree on the column count.
    val gridColumns = if (formFactor == FormFactor.PHONE) 3 else 5
    // Recomputed on every composition from the selected category; it feeds the grid, the focus
    // effect and the D-pad actions.
    val visible = ContentRepository.contentFor(type, selected.value)

    // snapshotFlow emits each new first visible index of the category list; keying on the list
    // state keeps a single collector per state object.
    LaunchedEffect(categoryListState) {
        snapshotFlow { categoryListState.firstVisibleItemIndex }.collect(CategoryWindowStartCollector<Int>(categoryWindowStart))
    }
    // Keyed on type, so its disposal runs when the type changes or the catalog leaves composition.
    DisposableEffect(type) { CatalogNavigationSaver(type, gridState, selected, focusedItemId, categoryWindowStart) }
    // On TV the saved item, else the selected category, takes focus when the catalog opens; after a
    // category click the grid's first visible item does.
    LaunchedEffect(selected.value, pendingFirstItemFocus.value) {
        // Only TV moves focus automatically; other form factors leave focus alone.
        if (formFactor != FormFactor.TV) return@LaunchedEffect
        if (initialGridRestorePending.value) {
            initialGridRestorePending.value = false
            // The saved item is tried only when it is in the shown category, and && skips the call
            // otherwise. The scroll is not animated, so the grid jumps straight to the item's row.
            val restored = visible.any { it.id == focusedItemId.value } &&
                requestMediaItemFocus(visible, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, gridColumns, density, focusedItemId.value, false)
            // restored is false only when the saved id is not in visible (focusLazyEntry returns
            // false only for a missing index). The selected category row then takes focus instead.
            if (!restored) requestMediaCategoryFocus(categories, mediaItemFocusJob, mediaCategoryFocusJob, categoryFocusRequesters, scope, categoryListState, density, selected.value, false)
        } else if (pendingFirstItemFocus.value) {
            // Clearing the flag changes an effect key and restarts this effect, but the focus job
            // runs in the composition scope, so the restart does not cancel it. The restarted pass
            // finds both flags false and does nothing.
            pendingFirstItemFocus.value = false
            FirstItemFocusRequest(visible, gridState, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridColumns, density).invoke()
        }
    }

    // TV gets a wider category column (230 dp against 150 dp) for larger text at viewing distance.
    LazyColumn(Modifier.width(if (formFactor == FormFactor.TV) 230.dp else 150.dp).fillMaxHeight(), state = categoryListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keyed by category id, so each entry's remembered requester follows its category if the
        // list changes order.
        itemsIndexed(categories, key = { _, c -> c.id }) { index, category ->
            val requester = remember(category.id) { FocusRequester() }
            // Registers the requester while the row is composed. On dispose it is removed only if
            // the map still holds this same requester, so a newer entry with the same id that
            // registered first keeps its entry.
            DisposableEffect(category.id) {
                categoryFocusRequesters[category.id] = requester
                onDispose { if (categoryFocusRequesters[category.id] === requester) categoryFocusRequesters.remove(category.id) }
            }
            FocusSurface(
                modifier = Modifier.fillMaxWidth().height(42.dp).focusRequester(requester),
                formFactor = formFactor,
                onClick = CategorySelectionReset(mediaItemFocusJob, category, scope, type, categoryListState, initialGridRestorePending, selected, focusedItemId, gridState, pendingFirstItemFocus),
                cornerRadius = 10,
                scaleOnFocus = 1.0f,
                onDpadUpHandled = MoveCategoryFocusPrevious(index, requestTop, categories, mediaItemFocusJob, mediaCategoryFocusJob, categoryFocusRequesters, scope, categoryListState, density),
                onDpadDownHandled = MoveCategoryFocusNext(index, categories, mediaItemFocusJob, mediaCategoryFocusJob, categoryFocusRequesters, scope, categoryListState, density),
                onDpadRightHandled = FirstItemFocusRequest(visible, gridState, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridColumns, density),
                onDpadLeftHandled = AlwaysFocused,
                selected = category.id == selected.value,
                content = { c -> CategoryRow(category, ContentRepository.contentCountFor(type, category.id)).invoke(c) },
            )
        }
    }
    // weight(1f) gives the grid all the row width left after the fixed-width category column.
    LazyVerticalGrid(
        columns = GridCells.Fixed(gridColumns),
        modifier = Modifier.weight(1f).fillMaxHeight(),
        state = gridState,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keyed by item id, so remembered requesters and focus flags stay with their item when the
        // content changes.
        itemsIndexed(visible, key = { _, item -> item.id }) { index, item ->
            val requester = remember(item.id) { FocusRequester() }
            // Both surface colors are transparent, so this local flag, passed to
            // MediaPosterContent, is what shows focus on a poster.
            var focused by remember { mutableStateOf(false) }
            // Re-runs when the item id changes, registering this entry's requester under the new
            // id.
            DisposableEffect(item.id, effect = ItemFocusRegistration(itemFocusRequesters, item, requester))
            FocusSurface(
                modifier = Modifier.aspectRatio(2f / 3f).focusRequester(requester),
                formFactor = formFactor,
                onClick = MediaItemClickAction(item, type, gridState, onOpen, focusedItemId, selected, categoryWindowStart),
                normalColor = Color.Transparent,
                focusedColor = Color.Transparent,
                onFocusChange = { isFocused ->
                    focused = isFocused
                    MediaItemFocusAction(item, type, gridState, focusedItemId, selected, categoryWindowStart).invoke(isFocused)
                },
                onDpadUpHandled = MediaItemUpFocusAction(index, gridColumns, mediaItemFocusJob, requestTop, visible, mediaCategoryFocusJob, itemFocusRequesters, scope, gridState, density),
                onDpadDownHandled = MediaItemDownFocusAction(visible, index, gridColumns, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, density),
                onDpadLeftHandled = MediaItemLeftFocusAction(index, gridColumns, visible, selected, categories, mediaItemFocusJob, mediaCategoryFocusJob, categoryFocusRequesters, scope, categoryListState, density, itemFocusRequesters, gridState),
                onDpadRightHandled = MediaItemRightFocusAction(index, gridColumns, visible, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope, gridState, density),
                content = { c -> MediaPosterContent(item, formFactor, focused).invoke(c) },
            )
        }
    }
}

/**
 * Shows channel categories, a searchable channel list and a preview pane. Clicking a channel
 * starts playLivePreview, and a second click on the channel already previewing opens the full
 * player. Player errors go to startLiveReconnect, lifecycle stops pause the preview, and network
 * callbacks mark the connection lost or start a restore.
 */
@Composable
private fun RowScope.LiveCatalog(
    formFactor: FormFactor,
    playbackMode: PlaybackMode,
    playbackControlsVisible: Boolean,
    requestTop: () -> Unit,
    onOpen: (MediaContent, List<String>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val type = ContentType.CHANNEL
    ContentRepository.revision
    FavoritesStore.revision
    val categories = ContentRepository.categories(type)
    // The type never changes here, so the saved navigation is read once with no key.
    val saved = remember { CatalogNavigationStore.get(type) }
    // Same rule as in the media grid: a saved category is used only if it still exists, otherwise
    // the first category, which must exist.
    val selectedCategory = remember { mutableStateOf(saved.categoryId.takeIf { id -> categories.any { it.id == id } } ?: categories.first().id) }
    val focusedChannelId = remember { mutableStateOf(saved.itemId) }
    val categoryListState = rememberLazyListState(saved.categoryFirstVisibleIndex)
    val channelListState = rememberLazyListState(saved.itemFirstVisibleIndex)
    val categoryWindowStart = remember { mutableIntStateOf(saved.categoryFirstVisibleIndex) }
    val channelWindowStart = remember { mutableIntStateOf(saved.itemFirstVisibleIndex) }
    // True on TV so the first composition focuses a channel through the effect further below;
    // other form factors start false.
    val pendingFirstChannelFocus = remember { mutableStateOf(formFactor == FormFactor.TV) }
    val categoryFocusJob = remember { arrayOfNulls<Job>(1) }
    val channelFocusJob = remember { arrayOfNulls<Job>(1) }
    val categoryFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val channelFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    var query by remember { mutableStateOf("") }
    // Maps channel id to its normalized title. matchesCatalogSearch fills it lazily, and entries
    // stay for the life of this composition, keyed by id alone.
    val liveSearchTextCache = remember { ConcurrentHashMap<String, String>() }
    val channels = ContentRepository.contentFor(type, selectedCategory.value)
    // The query is trimmed and then normalized; a blank result shows the whole category
    // unfiltered.
    val normalized = normalizeArabicSearch(query.trim())
    val visibleChannels = if (normalized.isBlank()) channels else LiveCatalogFilter(channels, normalized, liveSearchTextCache).execute()

    // Preview player state, shared with the click, reconnect and network-restore classes.
    val previewItem = remember { mutableStateOf<MediaContent?>(null) }
    // Set to ask for the full player; the effect keyed on it consumes the request and resets it.
    val fullScreen = remember { mutableStateOf(false) }
    // Slots for the network restore, reconnect and stable-reset jobs. playLivePreview and
    // startLiveReconnect cancel them so work for an older stream does not act later.
    val liveNetworkJob = remember { arrayOfNulls<Job>(1) }
    val liveReconnectJob = remember { arrayOfNulls<Job>(1) }
    val liveStableResetJob = remember { arrayOfNulls<Job>(1) }
    // Bumped by playLivePreview. A scheduled reconnect captures it and gives up if it changed, so
    // a retry for an earlier channel never replaces a newer one.
    val livePlaybackGeneration = remember { mutableLongStateOf(0L) }
    // Index into the previewed item's streamUrls. playLivePreview resets it to 0, and each
    // reconnect advances it.
    val sourceIndex = remember { mutableIntStateOf(0) }
    // Counts reconnects for the current stream, from 1 to 5. A sixth try marks the preview failed,
    // and a 10-second stable stretch after READY resets it to 0.
    val liveReconnectAttempt = remember { mutableIntStateOf(0) }
    // Once true, startLiveReconnect returns at once until playLivePreview clears it for a new
    // channel.
    val liveReconnectFailed = remember { mutableStateOf(false) }
    // Blocks overlapping reconnects. READY, a player error and a completed retry all clear it.
    val liveReconnectInFlight = remember { mutableStateOf(false) }
    val liveReconnectMessage = remember { mutableStateOf("") }
    // Wall-clock time when buffering began, or 0 when not buffering.
    val liveBufferingSinceMs = remember { mutableLongStateOf(0L) }
    // Set when the active network is lost; startLiveReconnect does nothing while it is true.
    val liveNetworkUnavailable = remember { mutableStateOf(false) }
    val liveForeground = remember { mutableStateOf(true) }
    // Remembered without a key, so the player is built once with the playbackMode of the first
    // composition, and later mode changes do not rebuild it.
    val livePlayer = remember {
        // The four values are, in order, the minimum and maximum buffer, the amount needed to
        // start playback, and the amount needed after a rebuffer, all in ms. For example, STABLE
        // keeps 50 to 120 s buffered and needs 5 s before starting, while FAST and LOW_LATENCY
        // start after 1 s. Any other mode keeps the library defaults.
        val (minMs, maxMs, startMs, rebufferMs) = when (playbackMode) {
            PlaybackMode.FAST, PlaybackMode.LOW_LATENCY -> listOf(10_000, 30_000, 1_000, 2_000)
            PlaybackMode.STABLE -> listOf(50_000, 120_000, 5_000, 10_000)
            else -> listOf(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
        }
        ExoPlayer.Builder(context).setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(minMs, maxMs, startMs, rebufferMs).build()).build()
    }
    // Captures every state holder, so the player listener can start a reconnect with no arguments.
    val reconnect = {
        startLiveReconnect(
            liveReconnectJob, scope, previewItem, liveReconnectInFlight, liveReconnectFailed, liveNetworkUnavailable, liveForeground,
            liveReconnectAttempt, liveNetworkJob, liveStableResetJob, livePlayer, liveReconnectMessage, liveBufferingSinceMs,
            livePlaybackGeneration, sourceIndex,
        )
    }
    // Keyed on the player. Disposal removes the listener and releases the player, so nothing may
    // use it after the catalog leaves composition.
    DisposableEffect(livePlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Records when buffering starts; READY resets it to 0.
                    Player.STATE_BUFFERING -> liveBufferingSinceMs.longValue = System.currentTimeMillis()
                    Player.STATE_READY -> {
                        liveBufferingSinceMs.longValue = 0L
                        liveReconnectInFlight.value = false
                        liveReconnectMessage.value = ""
                        // A stream that stays up for a while starts the next failure from the first attempt.
                        liveStableResetJob[0]?.cancel()
                        // Cancelled by startLiveReconnect and playLivePreview. Example: a stream
                        // recovers on attempt 3 and plays for 10 s, the count returns to 0, and
                        // the next failure waits 1 s instead of 4 s.
                        liveStableResetJob[0] = scope.launch { delay(10_000); liveReconnectAttempt.intValue = 0 }
                    }
                    else -> Unit
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Cleared first so the in-flight guard in startLiveReconnect does not swallow this
                // error.
                liveReconnectInFlight.value = false
                reconnect()
            }
        }
        livePlayer.addListener(listener)
        onDispose {
            livePlayer.removeListener(listener)
            livePlayer.release()
        }
    }
    // The preview plays only while the screen is in the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer and the old one is
    // removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { liveForeground.value = false; livePlayer.pause() }
            // Resumes only if a channel is being previewed; otherwise only the foreground flag
            // changes.
            if (event == Lifecycle.Event.ON_START) { liveForeground.value = true; if (previewItem.value != null) livePlayer.play() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(livePlayer) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Set in onDispose and handed to LiveNetworkRestoreJob, since callbacks already posted to
        // the main thread can still run after disposal.
        val disposed = Ref.BooleanRef()
        // Compared in onLost, so only loss of the network held here marks the preview as without
        // network.
        val activeNetwork = Ref.ObjectRef<Network?>()
        // Network callbacks arrive off the main thread by default; posting to the main looper
        // keeps every state write and player call on the main thread.
        val main = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post {
                    LiveNetworkRestoreJob(
                        disposed, activeNetwork, network, liveReconnectJob, liveNetworkJob, liveStableResetJob, livePlayer, scope,
                        liveNetworkUnavailable, previewItem, liveReconnectFailed, liveForeground, liveReconnectInFlight,
                        liveBufferingSinceMs, livePlaybackGeneration, liveReconnectMessage, liveReconnectAttempt, sourceIndex,
                    ).execute()
                }
            }
            override fun onLost(network: Network) {
                main.post { if (activeNetwork.element == network) liveNetworkUnavailable.value = true }
            }
        }
        // If registration throws, the error is swallowed and the preview runs without network
        // tracking.
        runCatching { connectivity.registerDefaultNetworkCallback(callback) }
        onDispose {
            disposed.element = true
            // unregisterNetworkCallback throws for a callback that was never registered, which
            // happens when registration above failed.
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }
    // A second click on the previewing channel opens the player with the shown channels as its queue.
    LaunchedEffect(fullScreen.value) {
        // The flag is reset before opening the player, and the preview is stopped so the two do
        // not play at once. The queue is the filtered list's ids, so a search narrows it.
        val item = previewItem.value
        if (fullScreen.value && item != null) {
            fullScreen.value = false
            livePlayer.stop()
            onOpen(item, visibleChannels.map { it.id })
        }
    }
    LaunchedEffect(categoryListState) {
        snapshotFlow { categoryListState.firstVisibleItemIndex }.collect(CategoryWindowStartCollector<Int>(categoryWindowStart))
    }
    LaunchedEffect(channelListState) {
        snapshotFlow { channelListState.firstVisibleItemIndex }.collect(ChannelWindowStartCollector<Int>(channelWindowStart))
    }
    // Re-runs when the category changes or a first-channel focus is requested; only a raised flag
    // starts the focus request.
    LaunchedEffect(selectedCategory.value, pendingFirstChannelFocus.value) {
        if (pendingFirstChannelFocus.value) {
            PendingChannelFocusRequest(visibleChannels, pendingFirstChannelFocus, focusedChannelId, categoryFocusJob, channelFocusJob, channelFocusRequesters, scope, channelListState, density).invoke()
        }
    }
    // Rebuilt on each composition and used as the left-key action of every channel row, moving
    // focus back to the selected category.
    val toCategories = CategoryFocusRestorer(pendingFirstChannelFocus, selectedCategory, categories, channelFocusJob, categoryFocusJob, categoryFocusRequesters, scope, categoryListState, density)

    LazyColumn(Modifier.width(if (formFactor == FormFactor.TV) 210.dp else 140.dp).fillMaxHeight(), state = categoryListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(categories, key = { _, c -> c.id }) { index, category ->
            val requester = remember(category.id) { FocusRequester() }
            DisposableEffect(category.id) {
                categoryFocusRequesters[category.id] = requester
                onDispose { if (categoryFocusRequesters[category.id] === requester) categoryFocusRequesters.remove(category.id) }
            }
            // A click selects the category, scrolls the channel list to the top and saves the
            // category with an empty item id and channel index 0. On TV it also asks for the first
            // channel to take focus.
            FocusSurface(
                modifier = Modifier.fillMaxWidth().height(40.dp).focusRequester(requester),
                formFactor = formFactor,
                onClick = {
                    selectedCategory.value = category.id
                    scope.launch { channelListState.scrollToItem(0) }
                    CatalogNavigationStore.save(type, category.id, "", categoryListState.firstVisibleItemIndex, 0)
                    pendingFirstChannelFocus.value = formFactor == FormFactor.TV
                },
                cornerRadius = 10,
                scaleOnFocus = 1.0f,
                onDpadUpHandled = MoveCategoryUp(index, requestTop, categories, channelFocusJob, categoryFocusJob, categoryFocusRequesters, scope, categoryListState, density),
                onDpadDownHandled = MoveCategoryDown(index, categories, channelFocusJob, categoryFocusJob, categoryFocusRequesters, scope, categoryListState, density),
                onDpadRightHandled = PendingChannelFocusRequest(visibleChannels, pendingFirstChannelFocus, focusedChannelId, categoryFocusJob, channelFocusJob, channelFocusRequesters, scope, channelListState, density),
                onDpadLeftHandled = AlwaysFocused,
                selected = category.id == selectedCategory.value,
                content = { c -> CategoryTitleRow(category, ContentRepository.contentCountFor(type, category.id)).invoke(c) },
            )
        }
    }
    // Middle column: a search field above the channel list, wider on TV (300 dp against 190 dp).
    Column(Modifier.width(if (formFactor == FormFactor.TV) 300.dp else 190.dp).fillMaxHeight()) {
        // Each keystroke updates query, which recomposes and refilters visibleChannels; the
        // placeholder shows only while the field is empty.
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
            cursorBrush = SolidColor(GoldYellow),
            modifier = Modifier.fillMaxWidth().background(GoldSurface, androidx.compose.foundation.shape.RoundedCornerShape(10.dp)).padding(10.dp),
            decorationBox = { field -> Box { if (query.isEmpty()) Text("⌕", color = GoldMuted, fontSize = 13.sp); field() } },
        )
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp), state = channelListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by channel id, so filtering keeps each row's remembered requester with its
            // channel.
            itemsIndexed(visibleChannels, key = { _, c -> c.id }) { index, item ->
                val requester = remember(item.id) { FocusRequester() }
                DisposableEffect(item.id, effect = RegisterChannelEffect(channelFocusRequesters, item, requester))
                // The row shown as selected is the channel being previewed, not the focused one.
                FocusSurface(
                    modifier = Modifier.fillMaxWidth().height(44.dp).focusRequester(requester),
                    formFactor = formFactor,
                    onClick = PlayChannelOnClick(
                        item, livePlayer, focusedChannelId, previewItem, liveReconnectFailed, fullScreen, liveNetworkJob, liveReconnectJob,
                        liveStableResetJob, livePlaybackGeneration, sourceIndex, liveReconnectAttempt, liveReconnectInFlight,
                        liveReconnectMessage, liveBufferingSinceMs, liveNetworkUnavailable, liveForeground, selectedCategory,
                        categoryWindowStart, channelWindowStart,
                    ),
                    cornerRadius = 10,
                    scaleOnFocus = 1.0f,
                    onFocusChange = ChannelFocusSaver(item, categoryListState, channelListState, focusedChannelId, selectedCategory),
                    onDpadUpHandled = ChannelFocusUpRequest(index, requestTop, visibleChannels, categoryFocusJob, channelFocusJob, channelFocusRequesters, scope, channelListState, density),
                    onDpadDownHandled = ChannelFocusDownRequest(index, visibleChannels, categoryFocusJob, channelFocusJob, channelFocusRequesters, scope, channelListState, density),
                    onDpadLeftHandled = toCategories,
                    onDpadRightHandled = AlwaysTrue,
                    selected = previewItem.value?.id == item.id,
                    content = { c -> ChannelRowContent(formFactor, item).invoke(c) },
                )
            }
        }
    }
    // weight(1f) gives the preview pane the width left after the two fixed columns.
    Box(Modifier.weight(1f).fillMaxHeight().background(Color.Black, androidx.compose.foundation.shape.RoundedCornerShape(14.dp))) {
        // The factory runs once, so useController takes the playbackControlsVisible value from the
        // first composition only.
        AndroidView(
            factory = { PlayerView(it).apply { player = livePlayer; useController = playbackControlsVisible } },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
        // Shows reconnect progress or the failure text set by startLiveReconnect; READY clears it
        // to blank.
        if (liveReconnectMessage.value.isNotBlank()) {
            Text(liveReconnectMessage.value, color = GoldMuted, fontSize = 12.sp, modifier = Modifier.align(Alignment.BottomStart).padding(12.dp))
        }
    }
}

// Starts the inline preview of a channel from its first stream and remembers it as watched.
internal fun playLivePreview(
    liveNetworkJob: Array<Job?>,
    liveReconnectJob: Array<Job?>,
    liveStableResetJob: Array<Job?>,
    livePlayer: ExoPlayer,
    livePlaybackGeneration: MutableLongState,
    previewItem: MutableState<MediaContent?>,
    focusedChannelId: MutableState<String>,
    sourceIndex: MutableIntState,
    liveReconnectAttempt: MutableIntState,
    liveReconnectFailed: MutableState<Boolean>,
    liveReconnectInFlight: MutableState<Boolean>,
    liveReconnectMessage: MutableState<String>,
    liveBufferingSinceMs: MutableLongState,
    liveNetworkUnavailable: MutableState<Boolean>,
    liveForeground: MutableState<Boolean>,
    selectedCategory: MutableState<String>,
    categoryWindowStart: MutableIntState,
    channelWindowStart: MutableIntState,
    item: MediaContent,
) {
    // Cancelling the network, reconnect and stable-reset jobs keeps timers from the previous
    // channel from acting on this one.
    liveNetworkJob[0]?.cancel()
    liveReconnectJob[0]?.cancel()
    liveStableResetJob[0]?.cancel()
    // The new generation invalidates any reconnect still scheduled for the previous preview.
    livePlaybackGeneration.longValue += 1
    previewItem.value = item
    focusedChannelId.value = item.id
    // Resets every reconnect and network flag so the new channel starts with a full five attempts
    // from its first stream.
    sourceIndex.intValue = 0
    liveReconnectAttempt.intValue = 0
    liveReconnectFailed.value = false
    liveReconnectInFlight.value = false
    liveReconnectMessage.value = ""
    liveBufferingSinceMs.longValue = 0L
    liveNetworkUnavailable.value = false
    RecentChannelsStore.record(item.id)
    // Saves the channel as the focused item together with both list positions, so reopening the
    // catalog returns here.
    CatalogNavigationStore.save(ContentType.CHANNEL, selectedCategory.value, item.id, categoryWindowStart.intValue, channelWindowStart.intValue)
    // A channel with no stream URLs stops here, after the state reset and the save.
    val url = item.streamUrls.firstOrNull() ?: return
    livePlayer.setMediaItem(MediaItem.fromUri(url))
    livePlayer.prepare()
    // When not in the foreground the stream is prepared but waits; the ON_START observer calls
    // play().
    livePlayer.playWhenReady = liveForeground.value
}

// Retries the previewed channel with a growing pause, moving to its next stream on each attempt;
// after five attempts the preview is marked failed.
internal fun startLiveReconnect(
    liveReconnectJob: Array<Job?>,
    scope: CoroutineScope,
    previewItem: MutableState<MediaContent?>,
    liveReconnectInFlight: MutableState<Boolean>,
    liveReconnectFailed: MutableState<Boolean>,
    liveNetworkUnavailable: MutableState<Boolean>,
    liveForeground: MutableState<Boolean>,
    liveReconnectAttempt: MutableIntState,
    liveNetworkJob: Array<Job?>,
    liveStableResetJob: Array<Job?>,
    livePlayer: ExoPlayer,
    liveReconnectMessage: MutableState<String>,
    liveBufferingSinceMs: MutableLongState,
    livePlaybackGeneration: MutableLongState,
    sourceIndex: MutableIntState,
) {
    // Returns when nothing is previewed, a reconnect is pending, the preview already failed, the
    // network is down, the screen is stopped, or the item has no streams.
    val item = previewItem.value ?: return
    if (liveReconnectInFlight.value || liveReconnectFailed.value || liveNetworkUnavailable.value || !liveForeground.value) return
    if (item.streamUrls.isEmpty()) return
    // Clears other pending work, including the stable reset, so a recovery timer cannot zero the
    // count during a retry.
    liveNetworkJob[0]?.cancel()
    liveStableResetJob[0]?.cancel()
    liveReconnectJob[0]?.cancel()
    // Five retries are allowed. Delays grow with the attempt, so they wait 1, 2, 3, 4 and 5 s, 15
    // s in all, and the call after the fifth marks the channel unavailable.
    if (liveReconnectAttempt.intValue >= 5) {
        liveReconnectFailed.value = true
        liveReconnectMessage.value = "Channel unavailable"
        return
    }
    liveReconnectInFlight.value = true
    liveReconnectAttempt.intValue += 1
    // Captured before the delay, so a channel switch during the wait aborts this retry.
    val generation = livePlaybackGeneration.longValue
    liveReconnectMessage.value = "Reconnecting… ${liveReconnectAttempt.intValue}"
    liveReconnectJob[0] = scope.launch {
        delay(1_000L * liveReconnectAttempt.intValue)
        // Also aborts if the previewed item changed without a generation bump.
        if (generation != livePlaybackGeneration.longValue || previewItem.value?.id != item.id) return@launch
        // Wraps around the stream list. With two URLs and index 0, the first retry uses index 1
        // and the next uses 0; with one URL it stays 0.
        sourceIndex.intValue = (sourceIndex.intValue + 1) % item.streamUrls.size
        liveBufferingSinceMs.longValue = 0L
        livePlayer.setMediaItem(MediaItem.fromUri(item.streamUrls[sourceIndex.intValue]))
        livePlayer.prepare()
        livePlayer.play()
        liveReconnectInFlight.value = false
    }
}

/**
 * Normalizes each title once per id and caches it; the match is a plain substring test against a
 * query the caller has already normalized.
 */
internal fun MediaContent.matchesCatalogSearch(normalized: String, cache: ConcurrentHashMap<String, String>): Boolean =
    cache.getOrPut(id) { normalizeArabicSearch(title) }.contains(normalized)

// Focuses the entry with targetId in a lazy list or grid: directly when it is composed, otherwise
// after scrolling it into view.
private fun focusLazyEntry(
    index: Int,
    targetId: String,
    otherJob: Array<Job?>,
    ownJob: Array<Job?>,
    requesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    scrollTo: suspend (Int) -> Unit,
): Boolean {
    // A target missing from the list returns false and leaves any running focus job untouched.
    if (index < 0) return false
    // Cancels the other column's pending focus and this column's own earlier request, so only the
    // latest move can take focus.
    otherJob[0]?.cancel()
    ownJob[0]?.cancel()
    // requestFocus throws when the requester is not attached, and runCatching turns that into a
    // miss, which falls through to scrolling.
    if (requesters[targetId]?.let { runCatching { it.requestFocus() }.isSuccess } == true) return true
    // After scrolling it retries 20 times, 16 ms apart (about 320 ms), until the entry composes
    // and registers its requester.
    ownJob[0] = scope.launch {
        scrollTo(index)
        repeat(20) {
            if (requesters[targetId]?.let { runCatching { it.requestFocus() }.isSuccess } == true) return@launch
            delay(16)
        }
    }
    // true means a focus attempt was started, not that focus landed.
    return true
}

/**
 * The negative offset stops the target 48 dp below the top edge, so part of the entry above it
 * stays visible.
 */
private suspend fun LazyListState.scrollFor(index: Int, density: Density, animated: Boolean) {
    val offset = -with(density) { 48.dp.roundToPx() }
    if (animated) animateScrollToItem(index, offset) else scrollToItem(index, offset)
}

/**
 * Scrolls to the first index of the target's row. For example, index 7 with 5 columns gives row
 * start 5. The 24 dp offset leaves a margin above that row.
 */
internal fun requestMediaItemFocus(
    visible: List<MediaContent>,
    mediaCategoryFocusJob: Array<Job?>,
    mediaItemFocusJob: Array<Job?>,
    itemFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    gridState: LazyGridState,
    gridColumns: Int,
    density: Density,
    targetId: String,
    animatedScroll: Boolean = true,
): Boolean = focusLazyEntry(visible.indexOfFirst { it.id == targetId }, targetId, mediaCategoryFocusJob, mediaItemFocusJob, itemFocusRequesters, scope) { index ->
    val row = index / gridColumns * gridColumns
    val offset = -with(density) { 24.dp.roundToPx() }
    if (animatedScroll) gridState.animateScrollToItem(row, offset) else gridState.scrollToItem(row, offset)
}

/**
 * The media job slots map by position onto requestCategoryFocus's slots, so the grid job is the
 * one cancelled as the other column.
 */
internal fun requestMediaCategoryFocus(
    categories: List<ContentCategory>,
    mediaItemFocusJob: Array<Job?>,
    mediaCategoryFocusJob: Array<Job?>,
    categoryFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    categoryListState: LazyListState,
    density: Density,
    selected: String,
    animatedScroll: Boolean,
): Boolean = categories.requestCategoryFocus(mediaItemFocusJob, mediaCategoryFocusJob, categoryFocusRequesters, scope, categoryListState, density, selected, animatedScroll)

/**
 * The same positional mapping as above, with the grid job passed as the other column's job.
 */
internal fun moveMediaCategoryFocus(
    categories: List<ContentCategory>,
    mediaItemFocusJob: Array<Job?>,
    mediaCategoryFocusJob: Array<Job?>,
    categoryFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    categoryListState: LazyListState,
    density: Density,
    index: Int,
    delta: Int,
    requestTop: () -> Unit = {},
): Boolean = moveCategoryFocus(categories, mediaItemFocusJob, mediaCategoryFocusJob, categoryFocusRequesters, scope, categoryListState, density, index, delta, requestTop)

/**
 * channelFocusJob is the other column's job and is cancelled; categoryFocusJob holds this
 * request's own scroll-and-retry job.
 */
internal fun List<ContentCategory>.requestCategoryFocus(
    channelFocusJob: Array<Job?>,
    categoryFocusJob: Array<Job?>,
    categoryFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    categoryListState: LazyListState,
    density: Density,
    selectedId: String,
    animatedScroll: Boolean,
): Boolean = focusLazyEntry(indexOfFirst { it.id == selectedId }, selectedId, channelFocusJob, categoryFocusJob, categoryFocusRequesters, scope) {
    categoryListState.scrollFor(it, density, animatedScroll)
}

// Moves focus by delta within the category list.
internal fun moveCategoryFocus(
    categories: List<ContentCategory>,
    channelFocusJob: Array<Job?>,
    categoryFocusJob: Array<Job?>,
    categoryFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    categoryListState: LazyListState,
    density: Density,
    index: Int,
    delta: Int,
    requestTop: () -> Unit = {},
): Boolean = categories.moveFocusBy(index, delta, requestTop) { category ->
    categories.requestCategoryFocus(channelFocusJob, categoryFocusJob, categoryFocusRequesters, scope, categoryListState, density, category.id, true)
}

// Moves focus by delta within a list; above the first entry it goes to the top bar, past the last it stays.
private fun <T> List<T>.moveFocusBy(index: Int, delta: Int, requestTop: () -> Unit, focus: (T) -> Boolean): Boolean {
    // Example: down from index 3 with delta 1 targets 4; up from index 0 targets -1 and goes to
    // the top bar.
    val target = index + delta
    if (target < 0) {
        requestTop()
        return true
    }
    // Past the last entry it returns true with no move, so the key is consumed and focus stays
    // put; otherwise it returns the focus call's result.
    return getOrNull(target)?.let(focus) ?: true
}

/**
 * Runs on the list of shown channels, so moves follow the filtered order; up from the first
 * channel goes to requestTop.
 */
internal fun List<MediaContent>.moveChannelFocus(
    categoryFocusJob: Array<Job?>,
    channelFocusJob: Array<Job?>,
    channelFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    density: Density,
    index: Int,
    delta: Int,
    requestTop: () -> Unit = {},
): Boolean = moveFocusBy(index, delta, requestTop) { channel ->
    requestChannelFocus(this, categoryFocusJob, channelFocusJob, channelFocusRequesters, scope, channelListState, density, channel.id, true)
}

/**
 * The category job is cancelled as the other column's, and a miss returns false when the id is not
 * in the shown channels.
 */
internal fun requestChannelFocus(
    visibleChannels: List<MediaContent>,
    categoryFocusJob: Array<Job?>,
    channelFocusJob: Array<Job?>,
    channelFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    density: Density,
    channelId: String,
    animatedScroll: Boolean,
): Boolean = focusLazyEntry(visibleChannels.indexOfFirst { it.id == channelId }, channelId, categoryFocusJob, channelFocusJob, channelFocusRequesters, scope) {
    channelListState.scrollFor(it, density, animatedScroll)
}
