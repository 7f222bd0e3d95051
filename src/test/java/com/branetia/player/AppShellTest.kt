/*
 * Drives MainActivity under Robolectric as a TV and checks how the shell reacts to operator calls
 * made through Stubs. Those calls cover activation through to the profile picker, deactivation,
 * the exit prompt, the scheduled daily refresh, message polling and maintenance commands. Each
 * test gets its own device id and then waits in until, which lets real time pass while the main
 * looper runs. Tests wait for texts read from the semantics trees of every compose root. device()
 * reads back the operator's record of this device, so tests can also wait for the app's
 * acknowledgements.
 */
package com.branetia.player

import android.app.Activity
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.BannerTone
import com.branetia.player.ui.data.ContentRefreshScheduler
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MessageInboxStore
import com.branetia.player.ui.data.RemoteMessagePollStore
import com.branetia.player.ui.data.SportsFeedStore
import com.branetia.player.ui.screens.composeRoots
import com.branetia.player.ui.util.deviceIdentity
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The shell's jobs through MainActivity as the launcher starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppShellTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The id the app reports for this device, set in install from the ANDROID_ID written there.
     */
    private lateinit var id: String

    @Before
    fun install() {
        // Stubs is started before the id is made and before any activity is launched.
        Stubs.start()
        // A device of its own on the shared stand-in.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "shell-" + UUID.randomUUID())
        // Read only after ANDROID_ID is written, so the id comes from this test's random value and
        // no two tests share a device record.
        id = deviceIdentity(app).deviceId
    }

    @Test
    fun newInstallActivatesSyncsAndReachesProfiles() {
        reachProfiles()
    }

    @Test
    fun deactivationReturnsToActivate() {
        reachProfiles()
        // Deactivates the device by its id. The app has to notice this on its own, so the test
        // waits for the activation screen rather than checking at once.
        Stubs.operator("deactivate", "device_id" to id)
        until { "ACTIVATE YOUR DEVICE" in texts() }
        assertFalse(ActivationStore.isActivated(app))
    }

    @Test
    fun backOnHomeAsksToExit() {
        val activity = reachProfiles()
        // Presses the control labelled 1 on the profile picker; home is reached once the picker's
        // title is gone.
        select(activity.get(), "1")
        until { "Who's watching?" !in texts() }
        press(activity.get(), KeyEvent.KEYCODE_BACK)
        until { "Exit Gold App KW?" in texts() }
    }

    @Test
    fun dailyRefreshIsEnqueued() {
        launchMainActivity()
        // Waits for the unique work to appear and then reads it again; single fails if the name
        // has more than one entry.
        until { WorkManager.getInstance(app).getWorkInfosForUniqueWork(ContentRefreshScheduler.WORK_NAME).get().isNotEmpty() }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ContentRefreshScheduler.WORK_NAME).get()
        assertTrue(work.single().state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
    }

    @Test
    fun homePollsTheMessageFeedIntoTheInboxOncePerGeneration() {
        select(reachProfiles().get(), "1")
        // Home's remote refresh, which also brings the messages, ends with the sports feed: after it only the poll does.
        until { SportsFeedStore.load(app).isNotEmpty() }
        val messageId = "msg-" + UUID.randomUUID()
        // The reply is JSON that carries the generation this message belongs to.
        val reply = Stubs.operator("message", "id" to messageId, "title" to "Notice", "message" to "Maintenance tonight", "tone" to "warning")
        try {
            // Uses at least rather than equals, because a later change can move the poll store
            // past the reply's generation.
            until { RemoteMessagePollStore.generation(app) >= JSONObject(reply).getLong("generation") }
            // single fails on a missing or doubled message, so a poll that stored the message
            // twice would fail here.
            val message = MessageInboxStore.messages().single { it.id == messageId }
            assertEquals(BannerTone.WARNING, message.tone)
            assertTrue(message.unread)
        } finally {
            // The message is deleted in finally, so even a failed assertion leaves no message
            // behind for other tests using Stubs.
            Stubs.operator("message", "delete" to messageId)
        }
    }

    @Test
    fun clearCacheCommandEmptiesTheMetadataCacheAndIsAcknowledged() {
        reachProfiles()
        val movie = ContentRepository.content.first { it.type == ContentType.MOVIE }
        ContentRepository.saveMovieMetadataCache(app, movie, "details")
        // Checked before the command, so that the later null shows the command removed the entry
        // rather than that it was never written.
        assertNotNull(ContentRepository.readMovieMetadataCache(app, movie.id, "details"))
        Stubs.operator("maintenance", "device_id" to id, "action" to "clear_cache")
        // One acknowledgement on this device's record shows the command was handled, and only then
        // is the cache checked.
        until { device()?.getJSONArray("acks")?.length() == 1 }
        assertNull(ContentRepository.readMovieMetadataCache(app, movie.id, "details"))
    }

    @Test
    fun fullResetCommandLeavesNoFavoriteForTheNextActivation() {
        reachProfiles()
        FavoritesStore.add("before-reset")
        Stubs.operator("maintenance", "device_id" to id, "action" to "full_reset")
        // Both the acknowledgement and the return to the activation screen are awaited before the
        // device is activated again.
        until { device()?.getJSONArray("acks")?.length() == 1 && "ACTIVATE YOUR DEVICE" in texts() }
        activate()
        // The first sync after activation gets three minutes, twice until's default.
        until(180_000) { "Who's watching?" in texts() }
        assertFalse(FavoritesStore.contains("before-reset"))
    }

    /** A new install shows Activate; the operator's activation leads through the sync to Profiles. */
    private fun reachProfiles(): ActivityController<out Activity> {
        val activity = launchMainActivity()
        // device() must also be non-null, so the device is registered before the operator
        // activates it.
        until { "ACTIVATE YOUR DEVICE" in texts() && device() != null }
        activate()
        until(180_000) { "Who's watching?" in texts() }
        return activity
    }

    /**
     * Activates the device with an xtream account on Stubs.PROVIDER.
     */
    private fun activate() = Stubs.operator("activate", "device_id" to id, "type" to "xtream", "base_url" to Stubs.PROVIDER,
        "username" to "active_user", "password" to "active-pass")

    private fun device(): JSONObject? {
        // Fetches the operator's device list; device() stays null until this device appears in it.
        val devices = JSONObject(Stubs.get("${Stubs.CONTROL}/_operator/devices")).getJSONArray("devices")
        return (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull { it.getString("device_id") == id }
    }

    /** Lets real time pass for network and disk work while the main looper's clock runs ahead. */
    private fun until(ms: Long = 90_000, done: () -> Boolean) {
        // Each pass sleeps 20 ms of real time but advances the main looper by 200 ms, so looper
        // timers run ten times faster than wall time. sendApplyNotifications lets state changed
        // off the main thread reach composition. The check ends the wait with an exception after
        // ms of real time.
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            Snapshot.sendApplyNotifications()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    /** The activity's nodes, then those of its dialogs' windows. */
    private fun nodes(): List<SemanticsNode> = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /**
     * Flattens every text of every node, since a node may carry several.
     */
    private fun texts(): List<String> =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Focuses the control around [text] and presses the remote's centre key on it. */
    private fun select(activity: Activity, text: String) {
        // first throws when no node shows the text.
        var node: SemanticsNode? = nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        // Climbs from the text node to the nearest ancestor that can request focus, since the text
        // node itself need not be focusable.
        while (node != null && node.config.getOrNull(SemanticsActions.RequestFocus) == null) node = node.parent
        node!!.config[SemanticsActions.RequestFocus].action!!.invoke()
        // Idles the looper so the focus request has taken effect before the key arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun press(activity: Activity, code: Int) {
        // Sends down and up as separate events, with the looper idled between them so the down is
        // handled first.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
}
