package com.branetia.player.ui.screens

import com.branetia.player.Stubs
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.strings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedTestScreenTest {
    @Test
    fun measuresLatencyAndDownloadAgainstTheFirstTarget() {
        Stubs.start()
        val kit = ScreenKit { SpeedTestScreen(FormFactor.PHONE, strings(AppLanguage.ENGLISH, false), {}) }
        kit.click("START SPEED TEST")
        kit.waitUntil(60_000) { kit.has("Mbps") }
        assertTrue(kit.texts(), kit.has("Cloudflare • Nearby Edge") && kit.has("Latency"))
    }
}
