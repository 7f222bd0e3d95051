package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.Stubs
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.activeDevice
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The control server's feeds as the app keeps them: remote UI config, messages, sports, issue reports. */
@RunWith(RobolectricTestRunner::class)
class RemoteFeedStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun remoteUiConfigIsFetchedAndKept() = runBlocking {
        val id = activeDevice(context)
        Stubs.operator("config", "features" to """{"series":false}""", "runtime" to """{"api_retry_count":2}""",
            "app_update" to """{"enabled":true,"target_version_code":99,"required":true,"url":"${AppConfig.WEB_APP}"}""")
        val remote = try {
            GoldApiClient.remoteHomeContent(id.deviceId, id.key, "en")!!
        } finally {
            Stubs.operator("config", "features" to "null", "runtime" to "null", "app_update" to "null")
        }
        RemoteConfigStore.save(context, remote.config!!)
        RemoteHomeStore.save(context, remote.announcements.orEmpty(), remote.matches.orEmpty())
        val kept = RemoteConfigStore.load(context)
        assertFalse(kept.features.seriesEnabled)
        assertTrue(kept.features.moviesEnabled && kept.features.reportIssueEnabled)
        assertEquals(2, kept.runtime.apiRetryCount)
        assertEquals(AppUpdateConfig(true, 99, "", true, "", AppConfig.WEB_APP, "STORE", 24), kept.appUpdate)
        assertEquals(ServerHealth.OPERATIONAL, kept.serverStatus.health)
        assertEquals(remote.matches, RemoteHomeStore.load(context).second)
        assertTrue(remote.matches!!.any { it.home == "Al Hilal" && it.leagueId == "4668" })
    }

    @Test
    fun messagePollFillsTheInboxOncePerGeneration() = runBlocking {
        val id = activeDevice(context)
        val messageId = "msg-" + UUID.randomUUID()
        Stubs.operator("message", "id" to messageId, "title" to "Notice", "message" to "Maintenance tonight", "tone" to "warning")
        try {
            MessageInboxStore.initialize(context)
            val feed = GoldApiClient.messageFeed(id.deviceId, id.key, RemoteMessagePollStore.generation(context), "en")!!
            assertTrue(feed.changed)
            MessageInboxStore.merge(context, feed.announcements.orEmpty())
            RemoteMessagePollStore.saveGeneration(context, feed.generation)
            val message = MessageInboxStore.messages().single { it.id == messageId }
            assertEquals(BannerTone.WARNING, message.tone)
            assertTrue(message.unread)
            assertFalse(GoldApiClient.messageFeed(id.deviceId, id.key, RemoteMessagePollStore.generation(context), "en")!!.changed)
        } finally {
            Stubs.operator("message", "delete" to messageId)
        }
    }

    @Test
    fun sportsFeedIsKeptWithItsHistoryAndTeamArtworkIsFound() = runBlocking {
        val id = activeDevice(context)
        val feed = GoldApiClient.sportsFeed(id.deviceId, id.key, 180)!!
        val merged = SportsFeedStore.mergeWithHistory(context, feed)
        assertEquals(feed.map { it.id }.toSet(), SportsFeedStore.load(context).map { it.id }.toSet())
        assertTrue(merged.any { isFinishedMatch(it.status) } && merged.any { it.status == "UPCOMING" })
        val noLogo = feed.first { it.awayLogoUrl == null }
        val artwork = GoldApiClient.sportsTeamArtwork(noLogo.away, id.deviceId, id.key)!!
        assertTrue(artwork.badgeUrl!!.endsWith(".png"))
    }

    @Test
    fun refusedIssueReportIsKeptInTheLocalQueue() = runBlocking {
        val id = activeDevice(context)
        assertTrue(GoldApiClient.submitIssueReport(id.deviceId, id.key, "No picture", "black screen", "diag", mediaId = "m1").isSuccess)
        Stubs.operator("refuse_reports", "state" to "on")
        val refused = try {
            GoldApiClient.submitIssueReport(id.deviceId, id.key, "Stutter", "", "diag", mediaId = "m2")
        } finally {
            Stubs.operator("refuse_reports", "state" to "off")
        }
        assertEquals("Issue reports are not being accepted right now", refused.exceptionOrNull()?.message)
        refused.onFailure { assertTrue(PlaybackReportStore.saveLocal(context, PlaybackReport("m2", "Stutter", id.deviceId, "diag"))) }
        val queue = context.getSharedPreferences("gold_playback_reports_v1", Context.MODE_PRIVATE).getString("queue", "")!!
        assertTrue(queue.contains("Stutter") && !queue.contains("No picture"))
        assertTrue(Stubs.get("${Stubs.CONTROL}/_operator/reports").contains(id.deviceId))
    }
}
