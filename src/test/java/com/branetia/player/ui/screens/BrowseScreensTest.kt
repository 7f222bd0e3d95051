/*
 * Covers Home, Catalog, Details and Settings on top of a catalog that is really synced before each
 * test. The @Before step saves the source as activated and runs SourceSyncManager.sync on the IO
 * dispatcher. Meanwhile it idles the main looper, because the sync hops to the main thread and
 * would otherwise never finish. Each test hosts one screen in ScreenKit and drives it by text taps
 * or D-pad keys, then checks both the callbacks and the global stores the screen writes.
 * Favourites, progress and navigation state are shared between tests, so a test first clears
 * whatever it depends on.
 */
package com.branetia.player.ui.screens

import android.view.KeyEvent
import com.branetia.player.Stubs
import com.branetia.player.ui.HomeTheme
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.PlaylistProfile
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.RecentChannelsStore
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SeriesNavigationStore
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SourceType
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.strings
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Home, Catalog, Details and Settings over a catalog synced from the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private val s = strings(AppLanguage.ENGLISH, false)
    /**
     * The active account that every test browses; the settings test derives a second account from
     * it with copy.
     */
    private val source = SourceConfig(SourceType.XTREAM, baseUrl = Stubs.PROVIDER, username = "active_user", password = "active-pass")

    /**
     * getCompleted is an experimental coroutines API, hence the opt-in.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Before
    fun syncCatalog() {
        Stubs.start()
        // Saving fails setup outright rather than letting a test run without a source.
        ActivationStore.saveActivated(context, source).getOrThrow()
        // The sync hops to the main thread, so the main looper is idled while it runs elsewhere.
        val sync = CoroutineScope(Dispatchers.IO).async { SourceSyncManager.sync(context, source, force = true) }
        // The sync has a 120 s deadline; check throws "sync timed out" once the deadline passes
        // while idling.
        val end = System.currentTimeMillis() + 120_000
        while (!sync.isCompleted) { check(System.currentTimeMillis() < end) { "sync timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // getCompleted yields the sync's Result, and getOrThrow rethrows any sync failure.
        sync.getCompleted().getOrThrow()
    }

    /**
     * First synced item with exactly this title; throws if the catalog has none.
     */
    private fun titled(title: String) = ContentRepository.content.first { it.title == title }

    /** Clicks [text] once a recomposition has put it on screen. */
    private fun ScreenKit.tap(text: String) { waitUntil { has(text) }; click(text) }

    @Test
    fun homeKeepsItsCallbacksAsWiredAndOpensARecentItem() {
        // Empties favourites and continue-watching so Home shows only what comes from the synced
        // catalog.
        FavoritesStore.all().forEach(FavoritesStore::remove)
        ContentRepository.continueWatching().forEach { PlaybackProgressStore.clear(it.id) }
        val opened = mutableListOf<Any>()
        val recent = ContentRepository.recentlyAdded().first()
        val home = ScreenKit {
            HomeScreen(
                FormFactor.PHONE, HomeTheme.GOLD_MIX, s, SubscriptionStatus(null, 30, false, "xtream"), false,
                onSearchClick = { opened += "search" }, onRefreshClick = { opened += "refresh" }, onMessagesClick = {},
                onDownloadsClick = {}, onMatchesClick = {}, onSportsClick = {}, onSettingsClick = { opened += "settings" },
                remoteUiConfig = RemoteUiConfig(), onCategorySelect = { opened += it }, onSourceSelected = {},
                onPlayMovie = { opened += "play $it" }, onDetails = { opened += "details $it" },
            )
        }
        // Taps run in order, each callback appends, and choosing Movies adds ContentType.MOVIE
        // itself.
        listOf("Search", "Refresh", "Settings", "Movies", recent.title).forEach { home.tap(it) }
        // Tapping a recently added title goes to onDetails, never onPlayMovie.
        assertEquals(listOf("search", "refresh", "settings", ContentType.MOVIE, "details ${recent.id}"), opened)
    }

    @Test
    fun liveChannelPreviewsOnTheFirstClickAndOpensWithItsCategoryOnTheSecond() {
        var opened: Pair<String, List<String>>? = null
        val live = ScreenKit {
            CatalogScreen(FormFactor.PHONE, s, ContentType.CHANNEL, PlaybackMode.AUTO, false, {}, {}, {}) { item, queue -> opened = item.id to queue }
        }
        live.tap("Sports")
        val channel = titled("Stub Sports Extra")
        // The first tap on a channel only previews it: nothing opens, but it becomes the most
        // recent channel.
        live.tap(channel.title)
        assertNull(opened)
        assertEquals(channel.id, RecentChannelsStore.all().first())
        // The title is already on screen, so a plain click is enough for the second tap.
        live.click(channel.title)
        live.waitUntil { opened != null }
        // The queue is the category's channel list, with Stub Sports HD ahead of the chosen
        // channel.
        assertEquals(channel.id to listOf(titled("Stub Sports HD").id, channel.id), opened)
    }

    @Test
    fun movieGridMovesWithTheDpadSavesThePositionAndShowsAnEmptyCategory() {
        // Clearing saved navigation makes focus start on the All category.
        CatalogNavigationStore.clear(ContentType.MOVIE)
        var opened = ""
        val catalog = ScreenKit {
            CatalogScreen(FormFactor.TV, s, ContentType.MOVIE, PlaybackMode.AUTO, false, {}, {}, {}) { item, _ -> opened = item.id }
        }
        // Focus opens on the selected category (All); Right enters the grid, Right again moves one poster.
        listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER).forEach { catalog.key(it); catalog.idle(100) }
        // All[1] is expected because the second Right moves one poster past the first.
        val all = ContentRepository.contentFor(ContentType.MOVIE, "system_all")
        assertEquals(all[1].id, opened)
        assertEquals(all[1].id, CatalogNavigationStore.get(ContentType.MOVIE).itemId)
        // Favourites are emptied before the category is entered, so it has nothing to list.
        FavoritesStore.all().forEach(FavoritesStore::remove)
        // Left twice returns to the category list, Down moves to Favorites, which is empty.
        listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).forEach { catalog.key(it); catalog.idle(100) }
        // Entering a category saves it as the catalog's current category.
        assertEquals("system_favorites", CatalogNavigationStore.get(ContentType.MOVIE).categoryId)
        // An empty category leaves the grid empty beside the category list.
        catalog.waitUntil { catalog.has("Favorites") && all.none { catalog.has(it.title) } }
    }

    @Test
    fun seriesDetailsLoadsItsEpisodesPlaysOneOfASeasonAndTogglesTheFavourite() {
        val series = titled("Signal Lost")
        // Removing the series first makes the favourite tap an add, not a remove.
        FavoritesStore.remove(series.id)
        var played: String? = null
        val details = ScreenKit { DetailsScreen(FormFactor.PHONE, s, series.id, {}) { played = it } }
        // "S2" selects the second season before its episode is tapped.
        details.tap("S2")
        details.tap("Interference")
        val episode = ContentRepository.find(played!!)!!
        // Both the title suffix and the season number are compared in one pair.
        assertEquals(true to 2, episode.title.endsWith("Interference") to episode.season)
        // Playing an episode records its season and episode id for the series.
        assertEquals(2 to played, SeriesNavigationStore.get(series.id).let { it.season to it.episodeId })
        details.tap("☆ ${s.favorites}")
        assertTrue(FavoritesStore.contains(series.id))
    }

    @Test
    fun settingsPicksAThemeHidesACategoryAndReachesServerStatus() {
        var theme: HomeTheme? = null
        val settings = ScreenKit {
            SettingsScreen(FormFactor.PHONE, s, HomeTheme.GOLD_MIX, AppLanguage.ENGLISH, false, { theme = it }, {}, {}, {}, {})
        }
        settings.tap("Cinema")
        assertEquals(HomeTheme.CINEMA, theme)
        settings.tap("Hidden categories")
        settings.tap("Comedy Series")
        // Gives the hide a moment to reach the store before it is read.
        settings.idle(100)
        val comedy = ContentRepository.allServerCategories(ContentType.SERIES).first { it.title == "Comedy Series" }
        assertTrue(HiddenCategoriesStore.isHidden(ContentType.SERIES, comedy.id))
        // allServerCategories still lists the hidden category, while categories leaves it out.
        assertFalse(ContentRepository.categories(ContentType.SERIES).any { it.id == comedy.id })
        // BACK leaves the hidden-categories list before Server status is opened.
        settings.key(KeyEvent.KEYCODE_BACK)
        settings.tap("Server status")
        settings.waitUntil { settings.has("REFRESH STATUS") }
    }

    @Test
    fun playlistDeviceOpensOnTheAccountsAndSwitchesSource() {
        val other = source.copy(username = "expired_user", password = "expired-pass")
        // Saves two named profiles for the account list; a failed save stops the test.
        PlaylistProfilesStore.save(context, listOf(PlaylistProfile("Main", source), PlaylistProfile("Second", other))).getOrThrow()
        var chosen: SourceConfig? = null
        val settings = ScreenKit {
            SettingsScreen(FormFactor.PHONE, s, HomeTheme.GOLD_MIX, AppLanguage.ENGLISH, true, {}, {}, { chosen = it }, {}, {})
        }
        settings.tap("Second")
        // Tapping a profile's name passes its SourceConfig to the source callback.
        assertEquals(other, chosen)
    }
}
