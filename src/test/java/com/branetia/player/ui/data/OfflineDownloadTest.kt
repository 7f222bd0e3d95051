/*
 * Drives OfflineDownloadManager end to end. enqueueOfflineDownload starts OfflineDownloadService,
 * and await polls the manager's record until it reaches a given state. One test covers a full
 * download, its local URI and its removal. The other pauses a download that is waiting for the
 * network and resumes it from a partly written .part file. Reflection resets the manager's static
 * appContext before each test and reads its jobs map.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.net.Uri
import com.branetia.player.Stubs
import com.branetia.player.online
import com.branetia.player.ui.screens.enqueueOfflineDownload
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The stub serves these bytes for each movie download, so they serve as the expected file
     * content.
     */
    private val served = File(Stubs.root, "stubs/media/sample.mp4").readBytes()

    @Before
    fun fresh() {
        Stubs.start()
        // The manager keeps the first Application it was given; each test has its own.
        OfflineDownloadManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
    }

    private fun movie(id: Int) = MediaContent(
        id = "movie_$id", title = "Movie $id", type = ContentType.MOVIE, serverCategoryId = "10",
        streamUrls = listOf("${Stubs.PROVIDER}/movie/active_user/active-pass/$id.mp4")
    )

    /**
     * Up to 300 polls 50 ms apart, about 15 seconds, before failing with the last record seen.
     */
    private fun await(id: String, state: OfflineDownloadManager.State): OfflineDownloadManager.Record {
        repeat(300) {
            OfflineDownloadManager.get(context, id)?.takeIf { it.state == state }?.let { return it }
            Thread.sleep(50)
        }
        error("$id never reached $state: ${OfflineDownloadManager.get(context, id)}")
    }

    @Test
    fun downloadRunsInTheForegroundServiceAndPlaysFromTheFile() {
        val movie = movie(2001)
        // Going online before the enqueue lets the download start straight away. The pause test
        // skips this, so its job waits for the network.
        online()
        enqueueOfflineDownload(context, movie)
        // The enqueue only records the service start, so the test builds the service from that
        // intent and runs startCommand itself.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(OfflineDownloadService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val done = await(movie.id, OfflineDownloadManager.State.COMPLETED)
        assertArrayEquals(served, File(done.finalPath).readBytes())
        // A completed record reports progress exactly 1f.
        assertEquals(1f, done.progress)
        assertEquals(Uri.fromFile(File(done.finalPath)), OfflineDownloadManager.localUri(context, movie.id))
        OfflineDownloadManager.remove(context, movie.id)
        assertNull(OfflineDownloadManager.get(context, movie.id))
        // remove deletes the downloaded file as well as the record.
        assertFalse(File(done.finalPath).exists())
    }

    @Test
    fun pausedDownloadResumesFromTheByteReached() {
        val movie = movie(2002)
        enqueueOfflineDownload(context, movie)
        await(movie.id, OfflineDownloadManager.State.WAITING_FOR_NETWORK)
        OfflineDownloadManager.pause(context, movie.id)
        val paused = OfflineDownloadManager.get(context, movie.id)!!
        assertEquals(OfflineDownloadManager.State.PAUSED, paused.state)
        // The bytes reached before the pause, as zeros: a download from byte 0 would overwrite them.
        val reached = served.size / 2
        File(paused.finalPath + ".part").writeBytes(ByteArray(reached))
        online()
        // The paused job ends on its own thread; a resume before that would start a second one beside it.
        val jobs = OfflineDownloadManager::class.java.getDeclaredField("jobs").apply { isAccessible = true }.get(null) as Map<*, *>
        // Polls the jobs map for up to about 15 seconds until the paused job has left it.
        repeat(300) { if (jobs.isNotEmpty()) Thread.sleep(50) }
        assertTrue("the paused job never ended", jobs.isEmpty())
        OfflineDownloadManager.resume(context, movie.id)
        val done = await(movie.id, OfflineDownloadManager.State.COMPLETED)
        // Expected content: the zeros already in the .part file, then the server's bytes from
        // offset reached onward, so only the remainder was fetched.
        assertArrayEquals(ByteArray(reached) + served.copyOfRange(reached, served.size), File(done.finalPath).readBytes())
        // totalBytes is the full file size, not just the resumed remainder.
        assertEquals(served.size.toLong(), done.totalBytes)
    }
}
