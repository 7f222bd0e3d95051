/*
 * Overrides the control stub server's config through the operator endpoint, runs the home refresh,
 * and reads back what RemoteConfigStore and SportsFeedStore persisted. It also checks team artwork
 * lookup and that a submitted issue report appears in the server's report list. The override is
 * always undone in finally, so later tests see the default config and runtime tuning.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.branetia.player.Stubs
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.activeDevice
import com.branetia.player.ui.refreshRemoteHomeConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The control server's feeds as the app keeps them: remote UI config, sports, issue reports (messages: AppShellTest). */
@RunWith(RobolectricTestRunner::class)
class RemoteFeedStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun homeRefreshKeepsTheRemoteConfigAndTheSportsFeedAndTeamArtworkIsFound() = runBlocking {
        val id = activeDevice(context)
        ActivationStore.saveActivated(context, SourceConfig(SourceType.XTREAM, baseUrl = Stubs.PROVIDER, username = "active_user", password = "active-pass")).getOrThrow()
        // Each value is JSON text. features turns series off, runtime sets two API retries, and
        // app_update asks for a required update to version code 99.
        Stubs.operator("config", "features" to """{"series":false}""", "runtime" to """{"api_retry_count":2}""",
            "app_update" to """{"enabled":true,"target_version_code":99,"required":true,"url":"${AppConfig.WEB_APP}"}""")
        try {
            // Each state holder is fresh for this call, and force makes the refresh run regardless
            // of when it last ran.
            refreshRemoteHomeConfig(context, id, mutableLongStateOf(0L), mutableStateOf(RemoteUiConfig()), mutableStateOf(ContentRefreshConfig()),
                Mutex(), mutableLongStateOf(0L), mutableStateOf(""), force = true)
        } finally {
            // Sending "null" for each section clears the override. Runtime tuning goes back to its
            // defaults even if the refresh throws.
            Stubs.operator("config", "features" to "null", "runtime" to "null", "app_update" to "null")
            RemoteRuntimeSettings.apply(RuntimeTuning())
        }
        val kept = RemoteConfigStore.load(context)
        assertFalse(kept.features.seriesEnabled)
        // Features the override does not mention stay enabled.
        assertTrue(kept.features.moviesEnabled && kept.features.reportIssueEnabled)
        assertEquals(2, kept.runtime.apiRetryCount)
        assertEquals(AppUpdateConfig(enabled = true, targetVersionCode = 99, required = true, url = AppConfig.WEB_APP), kept.appUpdate)
        assertEquals(ServerHealth.OPERATIONAL, kept.serverStatus.health)
        val matches = SportsFeedStore.load(context)
        // The persisted matches equal the list ContentRepository exposes.
        assertEquals(matches, ContentRepository.matches)
        assertTrue(matches.any { isFinishedMatch(it.status) } && matches.any { it.status == "UPCOMING" })
        // Picks a match whose away team has no logo and looks up its artwork by team name.
        val noLogo = matches.first { it.awayLogoUrl == null }
        val artwork = GoldApiClient.sportsTeamArtwork(noLogo.away, id.deviceId, id.key)!!
        assertTrue(artwork.badgeUrl!!.endsWith(".png"))
    }

    @Test
    fun anIssueReportReachesTheServer() = runBlocking {
        val id = activeDevice(context)
        assertTrue(GoldApiClient.submitIssueReport(id.deviceId, id.key, "No picture", "black screen", "diag", mediaId = "m1").isSuccess)
        // The operator's report listing must mention this device's id.
        assertTrue(Stubs.get("${Stubs.CONTROL}/_operator/reports").contains(id.deviceId))
    }
}
