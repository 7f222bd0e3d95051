/*
 * Checks activation on a phone. The activate helper builds a new device identity each time and
 * shows ActivationScreen until it reports waiting, with the device id and display key on screen.
 * It then has the Stubs operator activate that device with the given fields. The helper returns
 * the screen kit and a getter for the completion flag, so the caller waits for the result itself.
 * The test activates twice: once with one account, which finishes straight away, and once with an
 * extra profile, which shows a subscription chooser.
 */
package com.branetia.player.ui.screens

import android.provider.Settings
import com.branetia.player.Stubs
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.deviceIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A new device shows its id and key, registers and waits; the operator's activation moves it on. */
    private fun activate(vararg form: Pair<String, Any?>): Pair<ScreenKit, () -> Boolean> {
        Stubs.start()
        // A random ANDROID_ID gives deviceIdentity a new id, so the server sees an unregistered
        // device on every call.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "act-" + UUID.randomUUID())
        // Clearing stored activation makes the screen start from the unactivated state.
        ActivationStore.clear(context)
        val identity = deviceIdentity(context)
        var activated = false
        val kit = ScreenKit { ActivationScreen(FormFactor.PHONE) { activated = true } }
        // Leaving out the first letter lets either capital or lower-case "Waiting" match.
        kit.waitUntil(60_000) { kit.has("aiting for activation") }
        // The screen texts serve as the failure message; the callback must not have fired before
        // the operator acts.
        assertTrue(kit.texts(), kit.has(identity.deviceId) && kit.has(identity.displayKey) && !activated)
        // The extra form pairs are spread last, so accounts, names and profiles join the
        // activation request.
        Stubs.operator("activate", "device_id" to identity.deviceId, "type" to "xtream", "base_url" to Stubs.PROVIDER, *form)
        // A getter rather than a Boolean lets the caller observe the flag after the callback
        // fires.
        return kit to { activated }
    }

    @Test
    fun registersShowsTheDeviceAndGoesOnOnceActivated() {
        val (kit, activated) = activate("username" to "active_user", "password" to "active-pass")
        kit.waitUntil(60_000) { activated() }
        assertEquals("active_user", ActivationStore.source(context).username)

        // Adding the name "Main" and a one-entry profiles array with an expired account gives two
        // subscriptions, so the chooser appears.
        val (chooser, chosen) = activate("username" to "active_user", "password" to "active-pass", "name" to "Main",
            "profiles" to """[{"type":"xtream","name":"Backup","base_url":"${Stubs.PROVIDER}","username":"expired_user","password":"expired-pass"}]""")
        chooser.waitUntil(60_000) { chooser.has("CHOOSE YOUR SUBSCRIPTION") }
        chooser.click("Backup")
        chooser.waitUntil { chosen() }
        // Picking "Backup" stores that profile's account as the active source.
        assertEquals("expired_user", ActivationStore.source(context).username)
    }
}
