/*
 * Types st into the search screen and waits for the results, which are grouped by content type. It
 * checks the group headers and titles of several types, then opens a series. It asserts both that
 * the callback received the series and that SearchSessionStore recorded its id. Finally it
 * searches for a title that does not exist and waits for the zero-results label.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SearchSessionStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1200dp") // room for every group's row
class SearchScreenTest {
    @Test
    fun typedQueryShowsGroupedResultsOpensOneAndAnEmptySearchFindsNothing() {
        ScreenKit.syncCatalog(RuntimeEnvironment.getApplication())
        // Clears the session kept in SearchSessionStore before composing, so returnMediaId below
        // reflects only this test's open.
        SearchSessionStore.clear()
        var opened: MediaContent? = null
        val kit = ScreenKit { SearchScreen(FormFactor.PHONE, strings(AppLanguage.ENGLISH, false), {}, { opened = it }) }
        kit.type("st")
        // Results are not present the moment typing ends, so the test polls for them instead of
        // asserting at once.
        kit.waitUntil { kit.has("Signal Lost") }
        assertTrue(kit.texts(), listOf("CHANNEL", "MOVIE", "SERIES", "Stub News One", "The Test Pattern").all(kit::has))
        kit.click("Signal Lost")
        kit.waitUntil { opened != null }
        assertEquals("Signal Lost" to ContentType.SERIES, opened!!.title to opened!!.type)
        // Opening a result leaves its id in SearchSessionStore as the item to return to.
        assertEquals(opened!!.id, SearchSessionStore.returnMediaId())

        kit.type("no such title")
        kit.waitUntil { kit.has("0 RESULTS") }
    }
}
