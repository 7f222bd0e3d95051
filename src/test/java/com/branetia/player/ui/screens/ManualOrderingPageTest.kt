/*
 * Tests the manual ordering page by clicking its move buttons and checking the resulting order two
 * ways: locally, through ContentRepository's server categories, and in the cloud profile that
 * Stubs.CONTROL keeps for this device. The cloud check applies to channels only. Setup runs in a
 * fixed order: sync the catalog, register a fresh device, link it with a code, refresh the
 * profile, then reset both types. Only after that is the page composed, and it starts from News
 * then Sports.
 */
package com.branetia.player.ui.screens

import com.branetia.player.Stubs
import com.branetia.player.ui.data.CategorySource
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.ManualOrderStore
import com.branetia.player.ui.device.FormFactor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManualOrderingPageTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Keeps only SERVER-sourced categories, so categories from other sources never enter the
     * compared list of titles.
     */
    private fun order(type: ContentType) =
        ContentRepository.categories(type).filter { it.source == CategorySource.SERVER }.map { it.title }

    /** The live category order the control stand-in holds for this device's cloud profile. */
    private fun cloudOrder(): List<String>? {
        val prefs = JSONObject(Stubs.get("${Stubs.CONTROL}/_operator/cloud")).getJSONArray("preferences")
        // Returns null while no preference entry carries this device's profile id, so the
        // waitUntil below keeps polling until the push arrives.
        val mine = (0 until prefs.length()).map(prefs::getJSONObject)
            .firstOrNull { it.getString("profile_id") == CloudResumeStore.profileId(context) } ?: return null
        val names = mine.getJSONArray("live_category_order")
        return (0 until names.length()).map(names::getString)
    }

    @Test
    fun rowsMoveTopUpDownAndToTheEndAndResetPerTypeWhileTheLiveOrderReachesTheCloud() {
        ManualOrderStore.initialize(context)
        ScreenKit.syncCatalog(context)
        val device = ScreenKit.newDevice(context)
        runBlocking { CloudResumeStore.createLinkCode(context, device.deviceId, device.key); CloudResumeStore.refreshProfile(context) }
        ManualOrderStore.reset(ContentType.CHANNEL)
        ManualOrderStore.reset(ContentType.MOVIE)
        val page = ScreenKit { ManualOrderingPage(FormFactor.PHONE, false) {} }
        assertEquals(listOf("News", "Sports"), order(ContentType.CHANNEL))
        // Each entry is (button text, nth match) to the expected channel order. DOWN on row 0
        // moves News below Sports. TOP on match 1 is the second row's button, which lifts News
        // back up. END on row 0 sends News last again.
        for ((button, expected) in listOf(("DOWN" to 0) to listOf("Sports", "News"), ("TOP" to 1) to listOf("News", "Sports"),
            ("END" to 0) to listOf("Sports", "News"))) {
            page.click(button.first, button.second)
            assertEquals(expected, order(ContentType.CHANNEL))
            // The cloud stores lowercased names, so the expected titles are lowercased before
            // comparing.
            page.waitUntil { cloudOrder() == expected.map { it.lowercase() } }
        }

        page.click("MOVIES")
        // The movie rows only appear after the tab click, so the test waits before it presses
        // their buttons.
        page.waitUntil { page.has("Drama Movies") }
        // Action Movies starts first, so END gives Drama, Action. UP on match 1 restores Action,
        // Drama, and DOWN makes it Drama, Action again.
        page.click("END")
        assertEquals(listOf("Drama Movies", "Action Movies"), order(ContentType.MOVIE))
        page.click("UP", 1)
        assertEquals(listOf("Action Movies", "Drama Movies"), order(ContentType.MOVIE))
        page.click("DOWN")
        page.click("RESET")
        assertEquals(listOf("Action Movies", "Drama Movies"), order(ContentType.MOVIE))
        // RESET restored only the movie order: channels keep Sports, News from the last END, so
        // resets apply per type.
        assertEquals(listOf("Sports", "News"), order(ContentType.CHANNEL))
    }
}
