/*
 * Checks that the server status screen shows the status served by the control API, stores it
 * through RemoteConfigStore, and after a refresh passes the new config to its callback. status()
 * writes the served status through a Stubs operator call; the finally block sets it back to null
 * even when an assertion fails.
 */
package com.branetia.player.ui.screens

import com.branetia.player.Stubs
import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ServerStatusScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A null health sends the literal text null as server_status. Otherwise it sends JSON built by
     * a template, for example {"health":"degraded","message":"x"}.
     */
    private fun status(health: String?, message: String?) =
        Stubs.operator("config", "server_status" to if (health == null) "null" else """{"health":"$health","message":"$message"}""")

    @Test
    fun refreshesTheRemoteConfigProbesTheControlApiAndShowsTheFlags() {
        // The config is served to activated devices only.
        val device = ScreenKit.newDevice(context)
        // Activates the new device with the Xtream account, since the comment above says only
        // activated devices get the config.
        Stubs.operator("activate", "device_id" to device.deviceId, "type" to "xtream", "base_url" to Stubs.PROVIDER,
            "username" to "active_user", "password" to "active-pass")
        // The random suffix makes the message unique, so has(first) cannot match text left over
        // from earlier runs.
        val first = "Slow tonight " + UUID.randomUUID()
        status("degraded", first)
        try {
            var pushed: RemoteUiConfig? = null
            val screen = ScreenKit { ServerStatusScreen(FormFactor.PHONE, strings(AppLanguage.ENGLISH, false), RemoteUiConfig(), { pushed = it }) {} }
            // The leading space in " ms" matches a latency figure such as 42 ms rather than any
            // word containing ms.
            screen.waitUntil { screen.has(first) && screen.has(" ms") && screen.has("REFRESH STATUS") }
            // A line starting with "ON @" comes from texts() and means some node's whole text is
            // ON.
            assertTrue(screen.texts(), screen.has("Degraded") && screen.has("Control API") && screen.texts().lines().any { it.startsWith("ON @") })
            assertEquals(first, RemoteConfigStore.load(context).serverStatus.message)

            val second = "All good " + UUID.randomUUID()
            status("operational", second)
            screen.click("REFRESH STATUS")
            screen.waitUntil { screen.has(second) && screen.has("REFRESH STATUS") }
            assertTrue(screen.has("Operational"))
            // pushed is set only through the screen's callback, so a matching message shows the
            // refresh handed the new config back.
            assertEquals(second, pushed?.serverStatus?.message)
        } finally {
            status(null, null)
        }
    }
}
