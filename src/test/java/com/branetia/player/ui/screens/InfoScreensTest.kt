/*
 * Puts four matches into ContentRepository, timed relative to construction, in the class's
 * initializer. Since JUnit builds a new instance for each test, every test starts from the same
 * list. The tests then check the Messages, Matches and Sports screens by visible text, tapping
 * filter chips and asserting which match rows remain. Each match is told apart by its "<id> Home"
 * team name.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.Announcement
import com.branetia.player.ui.data.BannerTone
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.MatchItem
import com.branetia.player.ui.data.MessageInboxStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val en = strings(AppLanguage.ENGLISH, false)
    private val hour = 3_600_000L
    /**
     * Captured once per instance, so the match times stay fixed relative to each other within a
     * test.
     */
    private val now = System.currentTimeMillis()

    /**
     * Team names are built from id, so "Done Home" identifies the finished match.
     */
    private fun match(id: String, sport: String, status: String, start: Long, score: String? = null) =
        MatchItem(id = id, sport = sport, competition = "League", home = "$id Home", away = "$id Away", startEpochMs = start, status = status, score = score)

    init {
        // Live football started an hour ago, Soon starts in 30 hours, Done ended about 30 hours
        // ago and Hoops is live basketball.
        ContentRepository.setRemoteHomeContent(matches = listOf(
            match("Live", "Football", "LIVE", now - hour, "1 - 0"),
            match("Soon", "Football", "UPCOMING", now + 30 * hour),
            match("Done", "Football", "FT", now - 30 * hour, "2 - 2"),
            match("Hoops", "Basketball", "LIVE", now - hour, "50 - 48"),
        ))
    }

    @Test
    fun messagesAreListedAndTheInboxMarkedReadOnOpen() {
        // Clearing and then merging one announcement gives exactly one unread message; opening the
        // screen must bring that count to 0.
        MessageInboxStore.clear()
        MessageInboxStore.merge(RuntimeEnvironment.getApplication(), listOf(Announcement("msg-1", "Welcome", "New channels tonight", BannerTone.INFO)))
        assertEquals(1, MessageInboxStore.unreadCount())
        val kit = ScreenKit { MessagesScreen(FormFactor.PHONE, en, {}) }
        assertTrue(kit.has("Welcome") && kit.has("New channels tonight"))
        assertEquals(kit.texts(), 0, MessageInboxStore.unreadCount())
    }

    @Test
    fun matchFiltersNarrowTheFootballList() {
        var sports = false
        // The last lambda handles the SPORTS chip and only sets a flag.
        val kit = ScreenKit { MatchesScreen(FormFactor.PHONE, en, {}, { sports = true }) }
        // The list shows football only, so the basketball match is absent.
        assertTrue(kit.has("Live Home") && kit.has("Soon Home") && !kit.has("Hoops Home"))
        kit.click("LIVE")
        assertTrue(kit.texts(), kit.has("Live Home") && !kit.has("Soon Home"))
        kit.click("RESULTS")
        assertTrue(kit.has("Done Home") && !kit.has("Live Home"))
        // SPORTS only calls its callback here; it does not filter the list.
        kit.click("SPORTS")
        assertTrue(sports)
    }

    @Test
    fun sportChipsShowLiveTodayNextDaysAndResults() {
        val kit = ScreenKit { SportsScreen(FormFactor.PHONE, en, {}) }
        // Every sport is listed, so the live basketball match appears under LIVE NOW.
        assertTrue(kit.has("LIVE NOW") && kit.has("NEXT DAYS") && kit.has("Hoops Home"))
        kit.click("Basketball")
        assertTrue(kit.has("Hoops Home") && !kit.has("Soon Home"))
        // RESULTS keeps only finished matches, so the LIVE NOW section disappears.
        kit.click("RESULTS")
        assertTrue(kit.has("PAST RESULTS") && kit.has("Done Home"))
        assertFalse(kit.has("LIVE NOW"))
    }
}
