/*
 * Runs SourceSyncManager against the provider stub server under Robolectric and checks what
 * ContentRepository then exposes. That covers category order, search, recently added, continue
 * watching, series episodes, per-profile filtering, refused accounts and the disk cache. Each test
 * starts the stub server and empties the in-memory repository first. Suspending calls go through
 * drive, which runs them on the IO dispatcher while the test thread pumps the main looper. Profile
 * p1 and the visibility of one live category are restored afterwards because those stores outlive
 * a single test.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.os.Looper
import com.branetia.player.Stubs
import com.branetia.stubs.FakeAndroidKeyStore
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both sources use the same account on the provider, one through the Xtream API and one as an
     * M3U playlist URL.
     */
    private val xtream = SourceConfig(SourceType.XTREAM, baseUrl = Stubs.PROVIDER, username = "active_user", password = "active-pass")
    private val m3u = SourceConfig(SourceType.M3U, m3uUrl = "${Stubs.PROVIDER}/get.php?username=active_user&password=active-pass&type=m3u_plus")

    @Before
    fun setUp() {
        Stubs.start()
        FakeAndroidKeyStore.install()
        ContentRepository.clearMemoryOnly()
    }

    /** The profile and the hidden categories are kept in memory across tests: put them back even after a failure. */
    @After
    fun restoreProfileAndHiddenCategories() {
        UserProfileStore.select(context, "p1")
        HiddenCategoriesStore.setHidden(ContentType.CHANNEL, "xt-live-cat-2", false)
    }

    /** Runs [block] off the main thread while the test thread drives the main looper it posts to. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> drive(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        // Idling the main looper on each pass runs whatever the block has posted there. Without
        // it, a block that waits on main-thread work would never complete.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // The job has already completed, so await returns at once, with the result or the block's
        // exception.
        return runBlocking { job.await() }
    }

    /**
     * Every reported percent is appended to progress. The default list simply discards them.
     */
    private fun sync(source: SourceConfig, progress: MutableList<Int> = mutableListOf()) =
        drive { SourceSyncManager.sync(context, source, onProgress = { progress += it.percent }) }

    @Test
    fun xtreamSyncPublishesTheCatalogTheScreensRead() {
        ActivationStore.saveActivated(context, xtream).getOrThrow()
        val progress = mutableListOf<Int>()
        val summary = sync(xtream, progress).getOrThrow()
        // The stub account holds 4 live channels, 4 movies and 2 series.
        assertEquals(listOf(4, 4, 2), listOf(summary.live, summary.movies, summary.series))
        assertTrue(summary.expiresAtEpochSeconds!! > System.currentTimeMillis() / 1000)
        // The last report must be 100, and 10 must appear somewhere among the earlier reports.
        assertEquals(100, progress.last())
        assertTrue(progress.contains(10))

        val ids = ContentRepository.categories(ContentType.MOVIE).map { it.id }
        // The four system categories come first, in this order, followed by the server's movie
        // categories.
        assertEquals(listOf("system_all", "system_favorites", "gold_new_movies", "gold_continue_movies", "xt-vod-cat-10", "xt-vod-cat-11"), ids)
        assertEquals(2, ContentRepository.contentFor(ContentType.MOVIE, "xt-vod-cat-10").size)
        assertEquals("Quiet Frames", ContentRepository.contentFor(ContentType.MOVIE, "gold_top_movies").first().title)
        val movie = ContentRepository.find("xt-vod-2001")!!
        // A movie's stream URL is built as base/movie/username/password/id.mp4.
        assertEquals("${Stubs.PROVIDER}/movie/active_user/active-pass/2001.mp4", movie.streamUrls.single())
        assertEquals(listOf("Signal Lost"), ContentRepository.search("signal").map { it.title })
        assertEquals("xt-vod-2001", ContentRepository.recentlyAdded().first().id)
        // Saving 30 s of a 100 s movie is enough for continueWatching to list it.
        PlaybackProgressStore.save("xt-vod-2001", 30_000, 100_000)
        assertEquals(listOf("xt-vod-2001"), ContentRepository.continueWatching().map { it.id })

        val episodes = drive { SourceSyncManager.loadSeriesEpisodes(context, "xt-series-3001") }.getOrThrow()
        // Episodes come back ordered by season, then episode, with subtitles in the form
        // "S<season> E<episode>".
        assertEquals(listOf("S1 E1", "S1 E2", "S2 E1", "S2 E2"), episodes.map { it.subtitle })
        assertEquals("${Stubs.PROVIDER}/series/active_user/active-pass/5001.mp4", episodes.first().streamUrls.single())
        assertEquals(4, ContentRepository.episodesForSeries("xt-series-3001").size)
        // refreshDetails may return null; the !! turns that into a test failure.
        val series = drive { SourceSyncManager.refreshDetails(context, "xt-series-3001") }!!
        assertEquals(2, series.seasonCount)
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", series.trailerUrl)
    }

    @Test
    fun m3uSyncTypesMoviesByUrlAndKeepsTheLogos() {
        sync(m3u).getOrThrow()
        assertEquals("${Stubs.PROVIDER}/images/news-one.png", ContentRepository.content.first { it.title == "Stub News One" }.posterUrl)
        assertEquals(ContentType.MOVIE, ContentRepository.content.first { it.title == "The Test Pattern" }.type)
        assertTrue(ContentRepository.lastSyncedAtMs() > 0)
    }

    @Test
    fun perProfileStoresShapeWhatTheCatalogShows() {
        sync(xtream).getOrThrow()
        HiddenCategoriesStore.setHidden(ContentType.CHANNEL, "xt-live-cat-2", true)
        // The full server category list is passed in, and the moved category goes to the top of
        // the server categories, which still follow the system ones (see the takeLast check
        // below).
        ManualOrderStore.moveCategoryToTop(ContentType.MOVIE, ContentRepository.allServerCategories(ContentType.MOVIE), "xt-vod-cat-11")
        RecentChannelsStore.record("xt-live-1003")
        RecentChannelsStore.record("xt-live-1001")
        FavoritesStore.add("xt-vod-2002")
        // Hiding xt-live-cat-2 removes its channels from system_all, leaving two of the four.
        assertEquals(listOf("xt-live-1001", "xt-live-1002"), ContentRepository.contentFor(ContentType.CHANNEL, "system_all").map { it.id })
        assertFalse(ContentRepository.categories(ContentType.CHANNEL).any { it.id == "xt-live-cat-2" })
        assertEquals(listOf("xt-vod-cat-11", "xt-vod-cat-10"), ContentRepository.categories(ContentType.MOVIE).takeLast(2).map { it.id })
        // xt-live-1003 was recorded as well but is not listed, just as it is missing from
        // system_all above.
        assertEquals(listOf("xt-live-1001"), ContentRepository.contentFor(ContentType.CHANNEL, "system_recent_watched").map { it.id })
        assertEquals(listOf("xt-vod-2002"), ContentRepository.contentFor(ContentType.MOVIE, "system_favorites").map { it.id })
        // Profile p2 sees all four channels and no favourites, so hidden categories and favourites
        // are stored per profile.
        UserProfileStore.select(context, "p2")
        assertEquals(4, ContentRepository.contentFor(ContentType.CHANNEL, "system_all").size)
        assertTrue(ContentRepository.contentFor(ContentType.MOVIE, "system_favorites").isEmpty())
    }

    @Test
    fun refusedAndExpiredAccountsFailAndKeepTheLibrary() {
        sync(xtream).getOrThrow()
        // A wrong password yields a failed Result rather than a thrown exception, and the message
        // is checked.
        val refused = sync(xtream.copy(password = "wrong")).exceptionOrNull()
        assertEquals("Source account is not authorized", refused?.message)
        val expired = sync(SourceConfig(SourceType.XTREAM, baseUrl = Stubs.PROVIDER, username = "expired_user", password = "expired-pass"))
        assertEquals("Source account status: Expired", expired.exceptionOrNull()?.message)
        // The library from the first sync is still there after both failed syncs.
        assertTrue(ContentRepository.find("xt-live-1001") != null)
    }

    @Test
    fun cacheIsReadBackAfterARestartWithoutNetwork() {
        sync(xtream).getOrThrow()
        // The on-disk cache written by the sync must not contain the password.
        assertFalse("credentials in clear", ContentRepository.cacheFile(context).readText().contains("active-pass"))
        ContentRepository.clearMemoryOnly()
        assertFalse(ContentRepository.hasRealContent())
        // The cache is looked up by the source's fingerprint; a null result fails the test through
        // !!.
        val cache = drive { ContentRepository.readCacheAsync(context, xtream.stableSourceFingerprint()) }!!
        drive { ContentRepository.applyCacheAsync(cache) }
        // 10 is 4 live + 4 movies + 2 series, all restored from disk alone.
        assertEquals(10, ContentRepository.content.size)
        // Channel xt-live-1001 keeps both of its stream URLs through the cache.
        assertEquals(2, ContentRepository.find("xt-live-1001")!!.streamUrls.size)
    }

    @Test
    fun sourceSwitchKeepsBothPlaylistsAndFavouritesFollowTheScope() {
        FavoritesStore.initialize(context)
        ActivationStore.saveActivated(context, xtream).getOrThrow()
        PlaylistProfilesStore.ensureCurrent(context, xtream)
        FavoritesStore.add("shared-id")
        // Favourites follow ProfileScope: an id added under p1 is invisible under p2 and visible
        // again back under p1.
        ProfileScope.set("p2")
        assertFalse(FavoritesStore.contains("shared-id"))
        ProfileScope.set("p1")
        assertTrue(FavoritesStore.contains("shared-id"))
        // After deactivation the favourite is no longer visible, even though it was added under
        // the still-selected profile.
        SourceSession.deactivate()
        assertFalse(FavoritesStore.contains("shared-id"))
        assertTrue(ActivationStore.saveActivated(context, m3u).getOrThrow())
        PlaylistProfilesStore.ensureCurrent(context, m3u)
        // Ensuring each activated source keeps both playlist profiles, in the order they were
        // activated.
        assertEquals(listOf(SourceType.XTREAM, SourceType.M3U), PlaylistProfilesStore.load(context).map { it.source.type })
    }
}
