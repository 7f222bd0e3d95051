/*
 * Tests GoldApiClient against the control stub server: registration, activation status,
 * maintenance commands, subscription profiles, metadata, cloud resume rows, recent channels,
 * retries, server error messages and locked-out devices. The helper registeredDevice gives every
 * call a new identity, so tests never share server state. activeDevice additionally activates that
 * identity through the operator endpoint with an Xtream source and an extra M3U profile. Tests
 * that change runtime tuning restore the defaults in finally.
 */
package com.branetia.player.ui.network

import android.content.Context
import android.provider.Settings
import com.branetia.player.Stubs
import com.branetia.player.ui.data.AppConfig
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RuntimeTuning
import com.branetia.player.ui.data.SourceType
import com.branetia.player.ui.network.DeviceActivationStatus.Activated
import com.branetia.player.ui.network.DeviceActivationStatus.Waiting
import com.branetia.player.ui.util.DeviceIdentity
import com.branetia.player.ui.util.deviceIdentity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A fresh device as the app computes it (its own ANDROID_ID), registered with the control stand-in. */
internal fun registeredDevice(context: Context, register: Boolean = true): DeviceIdentity = runBlocking {
    Stubs.start()
    // A random ANDROID_ID per call makes deviceIdentity derive a new device, so two calls yield
    // two unrelated devices.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
    // With register false the identity is never sent, so the server does not know it.
    context.deviceIdentity().also { id ->
        if (register) GoldApiClient.registerDevice(id.deviceId, id.key, "android_tv", AppConfig.APP_VERSION,
            id.recoveryProof, id.previousKey, id.identityProof).getOrThrow()
    }
}

/** A registered device that the operator activated with an Xtream source (and an M3U second subscription). */
internal fun activeDevice(context: Context, expiresAt: Long = System.currentTimeMillis() / 1000 + 30 * 86400): DeviceIdentity =
    registeredDevice(context).also { id ->
        Stubs.operator("activate", "device_id" to id.deviceId, "type" to "xtream", "base_url" to Stubs.PROVIDER,
            "username" to "active_user", "password" to "active-pass", "expires_at" to expiresAt,
            "profiles" to """[{"type":"m3u","name":"Gold Pro","m3u_url":"${Stubs.PROVIDER}/get.php?username=active_user&password=active-pass&type=m3u"}]""")
    }

@RunWith(RobolectricTestRunner::class)
class GoldApiClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() = Stubs.start()

    @Test
    fun registeredDeviceWaitsUntilActivatedThenGetsItsSourcesAndMaintenance() = runBlocking {
        val id = registeredDevice(context)
        // A device that is registered but not yet activated reports Waiting.
        assertEquals(Waiting, GoldApiClient.deviceStatus(id.deviceId, id.key))
        val expiry = System.currentTimeMillis() / 1000 + 86400
        Stubs.operator("activate", "device_id" to id.deviceId, "type" to "xtream", "base_url" to Stubs.PROVIDER,
            "username" to "active_user", "password" to "active-pass", "expires_at" to expiry)
        // Queues a clear_cache maintenance command for the device.
        Stubs.operator("maintenance", "device_id" to id.deviceId, "action" to "clear_cache")
        val active = GoldApiClient.deviceStatus(id.deviceId, id.key) as Activated
        assertEquals(SourceType.XTREAM, active.source.type)
        assertEquals("active_user", active.source.username)
        assertEquals(expiry, active.source.expiresAtEpochSeconds)
        // Without extra profiles the activation yields a single profile named "Gold".
        assertEquals(listOf("Gold"), active.profiles.map { it.name })
        val command = active.maintenance!!
        assertEquals(DeviceMaintenanceAction.CLEAR_CACHE, command.action)
        assertTrue(GoldApiClient.acknowledgeMaintenance(id.deviceId, id.key, command))
        // Acknowledging the command removes it from the next status reply.
        assertNull((GoldApiClient.deviceStatus(id.deviceId, id.key) as Activated).maintenance)
    }

    @Test
    fun subscriptionsComeAsProfilesAndTheProbeReportsTheDevice() = runBlocking {
        val id = activeDevice(context)
        val active = GoldApiClient.deviceStatus(id.deviceId, id.key) as Activated
        // The Xtream activation comes first, followed by the M3U subscription passed in
        // "profiles".
        assertEquals(listOf(SourceType.XTREAM, SourceType.M3U), active.profiles.map { it.source.type })
        assertEquals("Gold Pro", active.profiles[1].name)
        val probe = GoldApiClient.probeControlApi(id.deviceId, id.key)
        assertTrue(probe.reachable)
        assertEquals("Reachable • device active", probe.detail)
    }

    @Test
    fun metadataForATitleComesInTheAppLanguage() = runBlocking {
        val id = activeDevice(context)
        // The title includes its year in parentheses, and metadata is requested in the "ar"
        // language.
        val meta = GoldApiClient.mediaMetadata("Desert Road (2019)", 2019, ContentType.MOVIE, id.deviceId, id.key, "ar")!!
        assertEquals(2019, meta.year)
        assertEquals(2, meta.genres.size)
        assertEquals(3, meta.cast.size)
        // Every cast name must contain at least one character from the Arabic block U+0600 to
        // U+06FF, and every photo URL must use https.
        assertTrue(meta.cast.all { member -> member.name.any { it in '\u0600'..'\u06FF' } && member.photoUrl!!.startsWith("https://") })
        assertTrue(meta.posterUrl!!.startsWith(AppConfig.API_BASE))
    }

    @Test
    fun resumeRowsArePushedAloneOrInABatchAndFetchedByKeyOrSeriesPrefix() = runBlocking {
        val id = registeredDevice(context)
        GoldApiClient.cloudCreateLinkCode(id.deviceId, id.key)!!
        val movie = CloudResumeEntry("profile:p1|movie|desert road|y2019", "movie", "Desert Road", year = 2019,
            mediaId = "m1", positionMs = 60_000, durationMs = 5_400_000, updatedAtMs = 1_000)
        val episode = CloudResumeEntry("profile:p1|episode|the harbour|s1|e2", "episode", "Second", seriesTitle = "The Harbour",
            season = 1, episode = 2, mediaId = "e2", parentMediaId = "s1", positionMs = 10, durationMs = 100, updatedAtMs = 2_000)
        assertTrue(GoldApiClient.cloudPushStateBatch(id.deviceId, id.key, listOf(movie)))
        assertTrue(GoldApiClient.cloudPushState(id.deviceId, id.key, episode))
        // Rows come back newest first: the episode (updatedAtMs 2 000) before the movie (1 000).
        assertEquals(listOf(episode, movie), GoldApiClient.cloudFetchState(id.deviceId, id.key))
        assertEquals(movie, GoldApiClient.cloudFetchContentState(id.deviceId, id.key, contentKey = movie.contentKey))
        // The series prefix matches the episode's key up to the season marker.
        assertEquals(episode, GoldApiClient.cloudFetchContentState(id.deviceId, id.key, seriesPrefix = "profile:p1|episode|the harbour|s"))
    }

    @Test
    fun recentChannelsArePushedAndFetchedPerProfileSlot() = runBlocking {
        val id = registeredDevice(context)
        // Before any link exists the fetch returns null.
        assertNull(GoldApiClient.cloudFetchRecentChannels(id.deviceId, id.key, "p2", "goldtv_standard"))
        GoldApiClient.cloudCreateLinkCode(id.deviceId, id.key)!!
        val channels = listOf(CloudRecentChannel("c1", "One"), CloudRecentChannel("c2", "Two"), CloudRecentChannel("c1", "Again"))
        assertTrue(GoldApiClient.cloudPushRecentChannels(id.deviceId, id.key, "p2", "goldtv_standard", channels, 6_000))
        // c1 was pushed twice; only its first entry comes back, so the list is deduplicated by id
        // and keeps the first occurrence.
        assertEquals(channels.take(2), GoldApiClient.cloudFetchRecentChannels(id.deviceId, id.key, "p2", "goldtv_standard"))
        // A linked slot with no pushed channels returns an empty list rather than null.
        assertEquals(emptyList<CloudRecentChannel>(), GoldApiClient.cloudFetchRecentChannels(id.deviceId, id.key, "p1", "goldtv_standard"))
    }

    @Test
    fun onlyGetIsRetriedAfterServerErrors() = runBlocking {
        val id = registeredDevice(context)
        try {
            RemoteRuntimeSettings.apply(RuntimeTuning(apiRetryCount = 3))
            // With three retries allowed, a GET survives two failed replies in a row.
            Stubs.operator("outage", "path" to "/v1/cloud/profile.php", "times" to 2)
            assertNotNull(GoldApiClient.cloudProfileStatus(id.deviceId, id.key))
            Stubs.operator("outage", "path" to "/v1/cloud/profile.php", "times" to 1)
            // The link-code call goes to the same path and fails on a single outage, so it is not
            // retried.
            assertNull(GoldApiClient.cloudCreateLinkCode(id.deviceId, id.key))
            // The outage was consumed by the previous call, so this one succeeds.
            assertNotNull(GoldApiClient.cloudCreateLinkCode(id.deviceId, id.key))
        } finally {
            RemoteRuntimeSettings.apply(RuntimeTuning())
        }
        Stubs.operator("outage", "path" to "/v1/cloud/profile.php", "times" to 1)
        // Under default tuning, one outage already makes the GET return null.
        assertNull(GoldApiClient.cloudProfileStatus(id.deviceId, id.key))
    }

    @Test
    fun errorRepliesCarryTheServersMessage() = runBlocking {
        val id = registeredDevice(context)
        val unknown = registeredDevice(context, register = false)
        // A device the server never registered gets an Error carrying the server's "Device not
        // found" text.
        assertEquals(DeviceActivationStatus.Error("Device not found"), GoldApiClient.deviceStatus(unknown.deviceId, unknown.key))
        assertEquals("Device key mismatch",
            GoldApiClient.registerDevice(id.deviceId, "another-key", "android", AppConfig.APP_VERSION).exceptionOrNull()?.message)
        assertEquals("Invalid or expired link code", GoldApiClient.cloudJoinProfileDetailed(id.deviceId, id.key, "ZZZZ2222").error)
    }

    @Test
    fun expiredOrDeactivatedDeviceWaitsAndIsKeptFromTheControlApi() = runBlocking {
        // An expiry 60 seconds in the past leaves the activated device in Waiting, and it receives
        // no message feed.
        val expired = activeDevice(context, expiresAt = System.currentTimeMillis() / 1000 - 60)
        assertEquals(Waiting, GoldApiClient.deviceStatus(expired.deviceId, expired.key))
        assertNull(GoldApiClient.messageFeed(expired.deviceId, expired.key, 0, "en"))
        val id = activeDevice(context)
        assertNotNull(GoldApiClient.sportsFeed(id.deviceId, id.key, 0))
        // After deactivation the device is back to Waiting: the sports feed returns null and issue
        // reports fail.
        Stubs.operator("deactivate", "device_id" to id.deviceId)
        assertEquals(Waiting, GoldApiClient.deviceStatus(id.deviceId, id.key))
        assertNull(GoldApiClient.sportsFeed(id.deviceId, id.key, 0))
        assertTrue(GoldApiClient.submitIssueReport(id.deviceId, id.key, "No picture", "", "").isFailure)
    }
}
