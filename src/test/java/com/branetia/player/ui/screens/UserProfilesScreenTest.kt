/*
 * Tests the profile screens by acting through ScreenKit and reading the results from
 * UserProfileStore. One test picks a named profile and checks the id handed to the callback. The
 * other edits the second profile's name and avatar and checks what the store kept.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.UserProfileStore
import com.branetia.player.ui.device.FormFactor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserProfilesScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pickAProfile() {
        // Names profile p2 Sara, so clicking Sara must hand back the id p2.
        UserProfileStore.update(context, "p2", "Sara", "👩")
        var picked = ""
        ScreenKit { UserProfileSelectionScreen(FormFactor.PHONE, false) { picked = it } }.click("Sara")
        assertEquals("p2", picked)
    }

    @Test
    fun editANameAndAvatar() {
        val page = ScreenKit { UserProfileManagementPage(FormFactor.PHONE, false) {} }
        // Exact-match sorting in click picks the node reading just 2. The assertion below shows it
        // edits all()[1], the second profile.
        page.click("2")
        page.type("Nora")
        page.click("👴")
        page.click("Save")
        assertEquals("Nora" to "👴", UserProfileStore.all(context)[1].let { it.name to it.avatar })
    }
}
