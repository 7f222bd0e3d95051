package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.registeredDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The live-category order from the cloud, through the cloud stores (linking: CloudResumeDialogTest). */
@RunWith(RobolectricTestRunner::class)
class CloudStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun liveCategoryOrderFromTheCloudIsAppliedLocally() = runBlocking {
        val id = registeredDevice(context)
        CloudResumeStore.createLinkCode(context, id.deviceId, id.key)!!
        assertTrue(CloudResumeStore.refreshProfile(context))
        ManualOrderStore.initialize(context)
        val categories = listOf("News", "Sports", "Kids").map { ContentCategory(it.lowercase(), it, ContentType.CHANNEL) }
        assertTrue(GoldApiClient.cloudPushLiveOrder(id.deviceId, id.key, ProfileScope.current(), "goldtv_standard",
            listOf("kids", "news", "kids"), System.currentTimeMillis()))
        assertTrue(CloudLiveOrderStore.syncIntoLocal(context, categories, force = true))
        assertEquals(listOf("kids", "news", "sports"), ManualOrderStore.applyCategories(ContentType.CHANNEL, categories).map { it.id })
    }
}
