/*
 * Runs the speed test twice. The first run is expected to report the Cloudflare target. The second
 * runs after an operator outage is set on /__down and is expected to report the OVH fallback. The
 * outage is cleared in finally, so later tests are unaffected even if the wait times out.
 */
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
    fun measuresLatencyAndDownloadAgainstTheFirstTargetAndTheSecondWhenTheFirstFails() {
        Stubs.start()
        val kit = ScreenKit { SpeedTestScreen(FormFactor.PHONE, strings(AppLanguage.ENGLISH, false), {}) }
        kit.click("START SPEED TEST")
        // The run makes network measurements, so the wait is 60 s instead of the default 15 s.
        kit.waitUntil(60_000) { kit.has("Mbps") }
        assertTrue(kit.texts(), kit.has("Cloudflare • Nearby Edge") && kit.has("Latency"))
        Stubs.operator("outage", "path" to "/__down", "times" to 1000)
        try {
            kit.click("START SPEED TEST")
            kit.waitUntil(60_000) { kit.has("OVH • HTTPS fallback") && kit.has("Mbps") }
        } finally {
            // Setting times to 0 lifts the outage set above.
            Stubs.operator("outage", "path" to "/__down", "times" to 0)
        }
    }
}
