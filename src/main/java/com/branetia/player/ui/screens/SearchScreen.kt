/*
 * Renders a search screen that normalizes a typed or spoken query, matches it off the main thread
 * and shows the hits as horizontal rows in channel, movie and series sections. On entry, the query
 * and an optional return target are read from SearchSessionStore. A LaunchedEffect keyed on the
 * query and three store revisions serves results from a per-revision IncrementalSearchCache. It
 * then either resets every row's scroll or scrolls to the card opened before and gives it focus.
 * Leaving, whether by back or by opening an item, sets a shared leaving flag that stops the
 * keyboard from being shown again.
 */
package com.branetia.player.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SearchSessionStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.currentFormFactor
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings
import com.branetia.player.ui.util.normalizeArabicSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SearchScreen(
    formFactor: FormFactor,
    strings: AppStrings,
    onBack: () -> Unit,
    onItem: (MediaContent) -> Unit,
) {
    // Seeded from SearchSessionStore so the query survives leaving and re-entering the screen. The
    // MutableState itself, not just its value, is handed to OpenSearchItemAction, so that action
    // sees later edits rather than a copy taken at composition.
    val queryState = remember { mutableStateOf(SearchSessionStore.query()) }
    var query by queryState
    val resultsState = remember { mutableStateOf(emptyList<MediaContent>()) }
    var results by resultsState
    var voiceError by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val firstResultFocus = remember { FocusRequester() }
    val voiceFocus = remember { FocusRequester() }
    val exitFocus = remember { FocusRequester() }
    // Its index is used three ways: as the LazyColumn item index, as the index into
    // listStatesByType and as targetSection below, so these three lists must stay in the same
    // order.
    val sectionOrder = remember { listOf(ContentType.CHANNEL, ContentType.MOVIE, ContentType.SERIES) }
    // Recomputed only when results changes; groupBy keeps the original order inside each type,
    // which the restore logic relies on when it computes a row index.
    val groupedResults = remember(results) { results.groupBy { it.type } }
    // Null when there are no results; firstResultFocus is attached only to the first card of this
    // section, so every focus jump into the results lands there.
    val firstResultType = sectionOrder.firstOrNull { type ->
        groupedResults[type].orEmpty().isNotEmpty()
    }
    val sectionListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val movieListState = rememberLazyListState()
    val seriesListState = rememberLazyListState()
    val listStatesByType = listOf(channelListState, movieListState, seriesListState)
    var isSearching by remember { mutableStateOf(false) }
    var inputHasFocus by remember { mutableStateOf(false) }
    // A blank stored id becomes null, so a missing return target has a single representation;
    // while it is non-null, startup leaves the input unfocused.
    var pendingReturnMediaId by remember { mutableStateOf(SearchSessionStore.returnMediaId().ifBlank { null }) }
    val returnFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val host = LocalView.current
    val scope = rememberCoroutineScope()
    // Shared through the MutableState with dismissSearchIme and OpenSearchItemAction; once true,
    // the back handler is disabled and both the IME polling and the focus-driven keyboard show
    // stop.
    val leavingSearchState = remember { mutableStateOf(false) }
    var leavingSearch by leavingSearchState
    val repoRevision = ContentRepository.revision
    val favoritesRevision = FavoritesStore.revision
    val hiddenRevision = HiddenCategoriesStore.revision
    // A fresh cache is built whenever any of the three revisions changes, so lists cached against
    // older repository, favorites or hidden-category data are never served.
    val searchCache = remember(repoRevision, favoritesRevision, hiddenRevision) {
        IncrementalSearchCache<MediaContent>()
    }
    val voiceSearchLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition candidate is used; a blank or missing one leaves the
            // query alone, and a non-blank one restarts the search effect through its query key.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (!spoken.isNullOrBlank()) query = spoken
        }
    }

    // Binds this screen's state to the top-level focusResults for the voice button's D-pad down
    // handler.
    fun focusResults(): Boolean =
        focusResults(firstResultType, keyboard, scope, sectionOrder, sectionListState, listStatesByType, firstResultFocus)

    // A key change cancels the running block, including its debounce delay or background search,
    // so only the latest query writes results.
    LaunchedEffect(query, repoRevision, favoritesRevision, hiddenRevision) {
        // Persisting the query here also covers voice input and restored queries, which never pass
        // through onValueChange.
        SearchSessionStore.updateQuery(query)
        // Cache lookups and the search use the normalized key, so queries that normalize to the
        // same key share one cache entry.
        val key = normalizeArabicSearch(query)
        if (key.isBlank()) {
            // A blank query clears the results and any pending return target.
            results = emptyList()
            isSearching = false
            pendingReturnMediaId = null
            SearchSessionStore.consumeReturnTarget()
            return@LaunchedEffect
        }

        // An exact hit is shown at once, with no delay and no background work.
        val exact = searchCache.exact(key)
        val filtered = if (exact != null) {
            isSearching = false
            exact
        } else {
            // A cached list for a related key, when bestPrefix has one, is handed to
            // searchNextResults as its starting point; a null source means a search without that
            // head start.
            val source = searchCache.bestPrefix(key)
            isSearching = true

            // Short debounce after a cache miss; shorter when a prefix result can be refined.
            delay(if (source == null) 35 else 8)

            // Matching runs on Dispatchers.Default; the fresh list is cached under the key before
            // display, so returning to the same text later is an exact hit.
            withContext(Dispatchers.Default) {
                searchNextResults(key, source)
            }.also { fresh -> searchCache.put(key, fresh) }
        }
        results = filtered
        isSearching = false

        // The return target is looked up by id only in the new results.
        val restoreItem = pendingReturnMediaId?.let { id ->
            filtered.firstOrNull { it.id == id }
        }
        if (restoreItem == null) {
            // With nothing to restore, every row snaps back to its start, so a new query's results
            // begin at their first card.
            sectionListState.scrollToItem(0)
            listStatesByType.forEach { it.scrollToItem(0) }
            // A return target no longer among the results is dropped, and the input, which
            // startup left unfocused for it, takes the focus.
            if (pendingReturnMediaId != null) {
                SearchSessionStore.consumeReturnTarget()
                pendingReturnMediaId = null
                runCatching { focusRequester.requestFocus() }
            }
        } else {
            val targetType = restoreItem.type
            // A type missing from sectionOrder falls back to section 0 instead of indexing with
            // -1.
            val targetSection = sectionOrder.indexOf(targetType).coerceAtLeast(0)
            val typedResults = filtered.filter { it.type == targetType }
            // Example: filtered = [movie A, channel B, movie C] with target C gives section 1,
            // typedResults [A, C] and targetIndex 1, which matches C's position in the movie row.
            val targetIndex = typedResults.indexOfFirst { it.id == restoreItem.id }
                .coerceAtLeast(0)
            sectionListState.scrollToItem(targetSection)
            listStatesByType[targetSection].scrollToItem(targetIndex)
            // Waiting two frames lets the scrolled rows compose and attach returnFocus to the
            // target card; runCatching absorbs the failure if it is still not attached.
            withFrameNanos { }
            withFrameNanos { }

            // Give focus back to the card that was opened before, then drop the return target.
            runCatching { returnFocus.requestFocus() }
            SearchSessionStore.consumeReturnTarget()
            pendingReturnMediaId = null
        }
    }
    // Runs once per entry into composition and resets the leaving flag.
    LaunchedEffect(Unit) {
        leavingSearch = false
        // When returning to a content item, focus is restored to that item instead.
        // Otherwise the input is focused and the keyboard opened.
        if (pendingReturnMediaId.isNullOrBlank()) {
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }

    // While the input is focused, poll the IME subtype every 500 ms and
    // show the keyboard again when the subtype changes.
    LaunchedEffect(inputHasFocus, leavingSearch) {
        // Polling runs only while the input is focused and the screen is not being left; a change
        // in either key ends the loop by restarting this effect.
        if (!inputHasFocus || leavingSearch) return@LaunchedEffect
        val inputMethodManager = host.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return@LaunchedEffect
        // The token joins locale, mode and extra value, so a change in any one of them counts as a
        // subtype switch; it is null when there is no current subtype.
        fun subtypeToken(): String? = inputMethodManager.currentInputMethodSubtype?.let {
            "${it.locale}|${it.mode}|${it.extraValue}"
        }
        var knownToken = subtypeToken()
        while (inputHasFocus && !leavingSearch) {
            delay(500L)
            val currentToken = subtypeToken()
            if (currentToken != knownToken) {
                knownToken = currentToken
                keyboard?.show()
            }
        }
    }

    // Disabled once leaving starts, so repeated back presses cannot dismiss twice or schedule
    // onBack twice; the IME is dismissed before onBack is scheduled.
    BackHandler(enabled = !leavingSearch) {
        dismissSearchIme(focusManager, keyboard, host, leavingSearchState, exitFocus)
        scope.launch { searchScreenDelayedBack(onBack) }
    }

    // Runs however the screen leaves composition, and hides the IME through both the Compose
    // controller and InputMethodManager.
    DisposableEffect(Unit) {
        onDispose {
            leavingSearch = true
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            (host.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(host.windowToken, 0)
        }
    }

    Column(
        Modifier.fillMaxSize().background(GoldBackground)
            .padding(horizontal = if (formFactor == FormFactor.TV) 54.dp else 24.dp, vertical = if (formFactor == FormFactor.TV) 24.dp else 18.dp),
    ) {
        // Invisible focus target used when leaving the screen.
        Box(
            Modifier
                .size(1.dp)
                .focusRequester(exitFocus)
                .focusable(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(strings.search.uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = if (formFactor == FormFactor.TV) 28.sp else 22.sp)
            // Typing clears the pending return target, so later result updates stop trying to
            // restore the previously opened card. FirstResultKeyHandler gets resultsState rather
            // than results, so it reads the current list.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    pendingReturnMediaId = null
                    SearchSessionStore.updateQuery(it)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged {
                        // This flag is a key of the subtype-polling effect, so gaining or losing
                        // focus starts or stops the polling.
                        inputHasFocus = it.isFocused
                        if (it.isFocused && !leavingSearch) keyboard?.show()
                    }
                    .onPreviewKeyEvent(
                        FirstResultKeyHandler(
                            formFactor, resultsState, firstResultType, keyboard, scope,
                            sectionOrder, sectionListState, listStatesByType, firstResultFocus,
                        ),
                    ),
                singleLine = true,
                label = { Text(strings.search) },
                placeholder = { Text("Channels, movies, series") },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = GoldSurface,
                    unfocusedContainerColor = GoldSurface,
                    cursorColor = GoldYellow,
                    focusedLabelColor = GoldYellow,
                    unfocusedLabelColor = GoldMuted,
                    focusedPlaceholderColor = GoldMuted,
                    unfocusedPlaceholderColor = GoldMuted,
                ),
            )
            // The voice button. D-pad left returns to the input; D-pad down jumps into the results
            // only when there are any, and reports whether the key was handled.
            FocusSurface(
                Modifier
                    .width(120.dp)
                    .height(56.dp)
                    .focusRequester(voiceFocus),
                formFactor,
                {
                    // Each attempt clears the previous error first.
                    voiceError = null
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_PROMPT, "Media Search")
                    }
                    // With no speech recognizer installed, launch throws
                    // ActivityNotFoundException; the message appears under the row and focus goes
                    // back to the input.
                    try {
                        voiceSearchLauncher.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        voiceError = "Voice search is not available on this device"
                        focusRequester.requestFocus()
                    }
                },
                GoldSurface,
                GoldYellow,
                Color.White,
                Color.Black,
                onDpadLeft = { focusRequester.requestFocus() },
                onDpadDownHandled = { results.isNotEmpty() && focusResults() },
            ) {
                Text("🎤", color = GoldYellow)
            }
        }
        voiceError?.let {
            Spacer(Modifier.height(6.dp)); Text(it, color = GoldRed, fontSize = 11.sp)
        }
        Spacer(Modifier.height(12.dp))
        // isSearching is true only between a cache miss and the arrival of its results, so exact
        // hits go straight to the count, which totals every type.
        Text(
            when {
                query.isBlank() -> "TYPE TO SEARCH"
                isSearching -> "…"
                else -> "${results.size} RESULTS"
            }, color = GoldYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))

        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Example on TV: a maxHeight of 560 dp gives (560 − 112) / 3 ≈ 149.3 dp for channel
            // cards, and 149.3 × 1.35 ≈ 201.6 dp for media cards; both fall inside their clamps.
            val channelCardHeight = if (formFactor == FormFactor.TV) {
                ((maxHeight - 112.dp) / 3).coerceIn(100.dp, 180.dp)
            } else {
                180.dp
            }
            val mediaCardHeight = if (formFactor == FormFactor.TV) {
                (channelCardHeight * 1.35f).coerceIn(145.dp, 220.dp)
            } else {
                200.dp
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = sectionListState,
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Sections are keyed by type name and always rendered, so an empty type still
                // shows its header above an empty row.
                itemsIndexed(sectionOrder, key = { _, type -> type.name }) { sectionIndex, type ->
                    val typedResults = groupedResults[type].orEmpty()
                    val rowState = listStatesByType[sectionIndex]
                    Text(
                        type.name,
                        color = GoldYellow,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                    LazyRow(
                        state = rowState,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only the first card of firstResultType carries firstResultFocus, and
                        // only a card whose id equals pendingReturnMediaId carries returnFocus.
                        itemsIndexed(typedResults, key = SearchItemKey) { rowIndex, media ->
                            Box(
                                modifier = Modifier
                                    .height(if (type == ContentType.CHANNEL) channelCardHeight else mediaCardHeight)
                                    .then(if (type == firstResultType && rowIndex == 0) Modifier.focusRequester(firstResultFocus) else Modifier)
                                    .then(if (media.id == pendingReturnMediaId) Modifier.focusRequester(returnFocus) else Modifier),
                            ) {
                                // The click action receives the leaving state, exit focus and host
                                // view so it can take part in the same exit flow as the back
                                // handler.
                                MediaCard(
                                    item = media,
                                    strings = strings,
                                    onClick = OpenSearchItemAction(
                                        media, scope, queryState, focusManager, keyboard, host,
                                        leavingSearchState, exitFocus, onItem,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Scrolls to the first non-empty section and moves focus to its first card.
internal fun focusResults(
    firstResultType: ContentType?,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    sectionOrder: List<ContentType>,
    sectionListState: LazyListState,
    listStatesByType: List<LazyListState>,
    firstResultFocus: FocusRequester,
): Boolean {
    // Yields −1 when no section has results, so the function returns false and the caller can
    // treat the key as unhandled.
    val first = firstResultType?.let { sectionOrder.indexOf(it) } ?: -1
    if (first < 0) return false
    keyboard?.hide()
    // The function returns true before this coroutine runs; focus is requested one frame after
    // scrolling, once the first card is composed and its requester is attached.
    scope.launch {
        sectionListState.scrollToItem(first)
        listStatesByType[first].scrollToItem(0)
        withFrameNanos { }
        runCatching { firstResultFocus.requestFocus() }
    }
    return true
}

// Clears focus onto the exit marker and hides the IME; runs only once per exit.
internal fun dismissSearchIme(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    host: View,
    leavingSearchState: MutableState<Boolean>,
    exitFocus: FocusRequester,
) {
    var leavingSearch by leavingSearchState
    // The guard makes repeated calls from the back handler and from item opening do the work only
    // once.
    if (leavingSearch) return
    leavingSearch = true
    // Forcing focus off the input before parking it on the invisible exit box keeps the text field
    // from holding focus and re-showing the keyboard while the screen leaves.
    focusManager.clearFocus(force = true)
    runCatching { exitFocus.requestFocus() }
    keyboard?.hide()
    (host.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(host.windowToken, 0)
}

// A focusable tile, a logo for a channel and a 2:3 poster otherwise, whose content is the result card.
@Composable
private fun MediaCard(item: MediaContent, strings: AppStrings, onClick: () -> Unit) {
    // The Box around the card sets the height, and matchHeightConstraintsFirst derives the width
    // from it. For example, a 149.3 dp channel card is about 265 dp wide, and a 201.6 dp poster is
    // 134.4 dp wide. FavoritesStore.contains is read again on each composition.
    FocusSurface(
        modifier = Modifier
            .fillMaxHeight()
            .aspectRatio(if (item.type == ContentType.CHANNEL) 16f / 9f else 2f / 3f, matchHeightConstraintsFirst = true),
        formFactor = currentFormFactor(),
        onClick = onClick,
        cornerRadius = 10,
    ) { c ->
        SearchResultCard(c, item, item.type, FavoritesStore.contains(item.id))
    }
}
