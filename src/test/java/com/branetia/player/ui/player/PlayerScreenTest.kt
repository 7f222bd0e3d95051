/*
 * Runs the Compose PlayerScreen inside a Robolectric ComponentActivity and checks what its Media3
 * player loads, where it resumes, how remote keys move through a channel queue, and how failures
 * and problem reports show up. Each test first registers its items in ContentRepository through
 * open, which then sets the screen content. It then polls with until, which advances the main
 * looper in 20 ms steps until the player or a store reaches the expected state. setUp starts Stubs
 * and registers H.264 and AAC decoders with Robolectric's codec shadows, so the player can decode
 * the test media. Keys go through RemoteInputBus, and taps go through Compose semantics across
 * every root so dialogs can be reached. tearDown has to destroy the activity and drain the looper,
 * or work left over from one test runs into the next.
 */
package com.branetia.player.ui.player

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.branetia.player.Stubs
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.RemoteInputBus
import com.branetia.player.ui.network.activeDevice
import com.branetia.player.ui.screens.PlayerScreen
import com.branetia.player.ui.screens.all
import com.branetia.player.ui.screens.composeRoots
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.strings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The player as the app opens it (screens/PlayerBridge), against the stand-in provider's media. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * Application context used for PlaybackProgressStore, device activation and the report queue's
     * shared preferences.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Labels that tests tap, such as the failure dialog's back button and the report button, come
     * from this same object, so they match whatever language AUTO resolves to.
     */
    private val s = strings(AppLanguage.AUTO, false)
    /**
     * Movie stream base on Stubs.PROVIDER; each item's URL appends "<id>.mp4" to it.
     */
    private val vod = "${Stubs.PROVIDER}/movie/active_user/active-pass"
    /**
     * Counts calls of PlayerScreen's exit callback; tests wait for it to reach 1 to know the
     * screen asked to leave.
     */
    private var backs = 0
    /**
     * Assigned only by open; tearDown checks isInitialized because a test can fail before opening
     * anything.
     */
    private lateinit var controller: ActivityController<ComponentActivity>
    /**
     * Read from the controller on every access, so it always refers to the activity built by the
     * latest open.
     */
    private val activity get() = controller.get()

    @Before fun setUp() {
        // Every stream URL points at Stubs.PROVIDER, so the server has to be running before a
        // player is opened.
        Stubs.start()
        PlaybackProgressStore.initialize(app)
        // Stand-ins for the device's decoders, registered through Robolectric's codec shadows.
        for ((mime, name) in listOf(MimeTypes.VIDEO_H264 to "stub.avc", MimeTypes.AUDIO_AAC to "stub.aac")) {
            // Decoder-only capabilities for one MIME type with no profile levels; only the video
            // decoder also advertises the flexible YUV420 colour format.
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setIsEncoder(false).setProfileLevels(arrayOf()).apply { if (mime.startsWith("video")) setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible)) }.build()
            // Listing the codec lets the player find a decoder for the MIME type.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
            // Gives the listed name a working decoder whose callback copies each input buffer
            // straight to its output.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
        }
    }

    // Compose's main dispatcher outlives a test: leave nothing pending on the looper.
    @After fun tearDown() { if (::controller.isInitialized) controller.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Items are stored before the activity exists, so PlayerScreen can resolve both id and every
     * queue entry; an empty queue plays id alone, and the default form factor is TV.
     */
    private fun open(id: String, queue: List<String> = emptyList(), formFactor: FormFactor = FormFactor.TV, vararg items: MediaContent) {
        items.forEach(ContentRepository::updateItem)
        // setup() takes the activity through create, start and resume before the content is set.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The trailing lambda is the exit callback, counted in backs.
        activity.setContent { PlayerScreen(formFactor, s, id, PlaybackMode.AUTO, false, true, queue) { backs++ } }
    }

    /**
     * Tries check up to 1000 times, each time advancing 20 ms of looper time and sleeping 20 ms of
     * real time so background loading can run; 1000 × 20 ms gives about 20 s before it fails.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(1000) { if (check()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        // runCatching keeps a missing PlayerView from hiding the timeout; the message then shows a
        // Failure instead of the player's state, media id and error.
        throw AssertionError("never: $what " + runCatching { player().run { "$playbackState ${currentMediaItem?.mediaId} $playerError" } })
    }

    /**
     * Searches the window's whole view tree for the first PlayerView; it throws while none is
     * attached or while its player is unset.
     */
    private fun player() = activity.window.decorView.all().firstNotNullOf { it as? PlayerView }.player!!
    /**
     * Sends only an ACTION_DOWN event, through RemoteInputBus.
     */
    private fun key(code: Int) = RemoteInputBus.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Clicks the Compose node showing [text] in any window (activity or dialog), once it is there. */
    private fun tap(text: String) = until(text) {
        // Merged semantics let a text inside a clickable container count as that container's text.
        val nodes = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        // Takes the OnClick action of the first node whose Text list has an entry exactly equal to
        // text; takeIf yields null for all other nodes.
        val click = nodes.firstNotNullOfOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick).takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }
        // Returns true only once a matching action has been found and invoked, so until keeps
        // retrying until the node appears.
        click?.action?.invoke() != null
    }

    /**
     * The media item carries the content id as its mediaId and the item's single stream URL as its
     * URI.
     */
    @Test fun playsTheItemsStreamUrlUnderItsMediaId() {
        open("2001", items = arrayOf(MediaContent("2001", "The Test Pattern", ContentType.MOVIE, "10", streamUrls = listOf("$vod/2001.mp4"))))
        until("loaded") { player().currentMediaItem != null }
        assertEquals("2001", player().currentMediaItem!!.mediaId)
        assertEquals("$vod/2001.mp4", player().currentMediaItem!!.localConfiguration!!.uri.toString())
        until("ready") { player().playbackState == Player.STATE_READY }
    }

    /**
     * After 1_000 of 60_000 ms was saved, the player has to start at or past 1_000, and leaving
     * has to overwrite the entry.
     */
    @Test fun resumesFromTheSavedPositionAndSavesOnLeaving() {
        // A duration the clip does not have: only a save by the player writes the clip's own.
        PlaybackProgressStore.save("2002", 1_000L, 60_000L)
        open("2002", items = arrayOf(MediaContent("2002", "Sine Wave Chase", ContentType.MOVIE, "10", streamUrls = listOf("$vod/2002.mp4"))))
        until("ready") { player().playbackState == Player.STATE_READY }
        assertTrue(player().currentPosition >= 1_000L)
        // The two BACK presses are sent in order; the first only hides the controls.
        key(KeyEvent.KEYCODE_BACK) // hides the controls
        key(KeyEvent.KEYCODE_BACK) // leaves
        until("left") { backs == 1 }
        val saved = PlaybackProgressStore.get("2002")!!
        // The player is still reachable here because the activity is destroyed only in tearDown;
        // equal durations prove the screen saved on leaving.
        assertEquals(player().duration, saved.durationMs)
        assertTrue(saved.positionMs >= 1_000L)
    }

    /**
     * A saved 1_990 of 2_000 ms lies 10 ms from the end, yet playback starts before 1_000, so the
     * item restarts from the beginning.
     */
    @Test fun startsAFinishedItemFromTheBeginning() {
        PlaybackProgressStore.save("2003", 1_990L, 2_000L)
        open("2003", items = arrayOf(MediaContent("2003", "Quiet Frames", ContentType.MOVIE, "10", streamUrls = listOf("$vod/2003.mp4"))))
        until("ready") { player().playbackState == Player.STATE_READY }
        assertTrue(player().currentPosition < 1_000L)
    }

    /**
     * The queue holds 1001, 1002 and 1003, and playback opens on 1003.
     */
    @Test fun aKeyZapsToTheNextChannelWithWrapAround() {
        val live = "${Stubs.PROVIDER}/live/active_user/active-pass"
        val channels = listOf("1001", "1002", "1003").map { MediaContent(it, "Channel $it", ContentType.CHANNEL, "1", streamUrls = listOf("$live/$it")) }
        // From the last channel: the next wraps to the first, a step back would land on 1002.
        open("1003", channels.map { it.id }, items = channels.toTypedArray())
        until("1003 loaded") { player().currentMediaItem?.mediaId == "1003" }
        // DPAD_DOWN moves to the next queue entry, which wraps from 1003 to 1001.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        until("1001 loaded") { player().currentMediaItem?.mediaId == "1001" }
        assertEquals("$live/1001", player().currentMediaItem!!.localConfiguration!!.uri.toString())
        // The zap also records 1001 as the channel catalog's remembered item.
        assertEquals("1001", CatalogNavigationStore.get(ContentType.CHANNEL).itemId)
    }

    @Test fun showsTheFailureDialogOnceEverySourceFailed() {
        // Sources that are not media fail at once (an HTTP error would be retried by the loader first).
        val urls = listOf("player_api.php", "get.php").map { "${Stubs.PROVIDER}/$it" }
        open("bad", items = arrayOf(MediaContent("bad", "Broken", ContentType.MOVIE, "10", streamUrls = urls)))
        // The failure dialog's uppercase back label exists only once every source has failed, so
        // tap waits for that dialog.
        tap(s.back.uppercase())
        // Pressing back empties the player and calls the exit callback exactly once.
        assertEquals(0, player().mediaItemCount)
        assertEquals(1, backs)
    }

    /**
     * Turning on refuse_reports makes the server reject report uploads; the finally block turns it
     * off so later tests get normal uploads.
     */
    @Test fun aReportTheServerRefusesIsQueuedOnTheDevice() {
        activeDevice(app) // an activated device, so that only the refusal fails the upload
        Stubs.operator("refuse_reports", "state" to "on")
        try {
            // On a phone the player buttons are clickable (on TV they answer to the remote's keys).
            open("2003", formFactor = FormFactor.PHONE, items = arrayOf(MediaContent("2003", "Quiet Frames", ContentType.MOVIE, "11", streamUrls = listOf("$vod/2003.mp4"))))
            // The report button opens a list of reasons, and this one is chosen by its full
            // bilingual label.
            tap(s.report)
            tap("ما فيه صوت / No audio")
            // Re-reads the queue on every poll; a missing entry reads as an empty string.
            val queue = { app.getSharedPreferences("gold_playback_reports_v1", Context.MODE_PRIVATE).getString("queue", "").orEmpty() }
            // The queued report has to name both the chosen reason and the item's id.
            until("queued") { "No audio" in queue() && "2003" in queue() }
        } finally {
            Stubs.operator("refuse_reports", "state" to "off")
        }
    }
}
