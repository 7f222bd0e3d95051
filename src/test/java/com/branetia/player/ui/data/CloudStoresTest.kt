/*
 * Exercises the cloud stores against the control stub server with a freshly registered device per
 * test. Linking through createLinkCode must come first; only then do refreshProfile, live-order
 * sync and the flush of queued progress reach the server.
 */
package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.CloudResumeEntry
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.registeredDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Progress and the live-category order through the cloud stores (linking: CloudResumeDialogTest). */
@RunWith(RobolectricTestRunner::class)
class CloudStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun liveCategoryOrderFromTheCloudIsAppliedLocally() = runBlocking {
        val id = registeredDevice(context)
        // The !! fails the test if no link code comes back.
        CloudResumeStore.createLinkCode(context, id.deviceId, id.key)!!
        assertTrue(CloudResumeStore.refreshProfile(context))
        ManualOrderStore.initialize(context)
        val categories = listOf("News", "Sports", "Kids").map { ContentCategory(it.lowercase(), it, ContentType.CHANNEL) }
        // The pushed order contains "kids" twice.
        assertTrue(GoldApiClient.cloudPushLiveOrder(id.deviceId, id.key, ProfileScope.current(), "goldtv_standard",
            listOf("kids", "news", "kids"), System.currentTimeMillis()))
        assertTrue(CloudLiveOrderStore.syncIntoLocal(context, categories, force = true))
        // The duplicate "kids" collapses to its first place, and "sports", which is absent from
        // the cloud order, goes after the ordered ones.
        assertEquals(listOf("kids", "news", "sports"), ManualOrderStore.applyCategories(ContentType.CHANNEL, categories).map { it.id })
    }

    @Test
    fun progressQueuedBeforeTheFirstLinkIsPushedOnceLinked() = runBlocking {
        val id = registeredDevice(context)
        val row = CloudResumeEntry("profile:p1|movie|night train|y2020", "movie", "Night Train", year = 2020,
            positionMs = 60_000, durationMs = 600_000, updatedAtMs = System.currentTimeMillis())
        // What queueProgress runs while the device is unlinked.
        queueProgressNow(context, row)
        CloudResumeStore.createLinkCode(context, id.deviceId, id.key)!!
        assertTrue(CloudResumeStore.flushPending(context))
        // Exactly one row for this content key must exist on the server after the flush, at the
        // queued 60 000 ms position.
        assertEquals(listOf(60_000L), GoldApiClient.cloudFetchState(id.deviceId, id.key)!!.filter { it.contentKey == row.contentKey }.map { it.positionMs })
    }
}
