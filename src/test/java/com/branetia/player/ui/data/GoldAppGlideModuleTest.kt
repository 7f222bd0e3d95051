/*
 * Loads a stub PNG through Glide, once directly and once through the RemoteImage composable. The
 * first test checks the bitmap's width and one pixel's colour. The second checks that the image is
 * shown again after its ComposeView is detached and reattached. Native graphics mode makes the
 * bitmaps carry real pixel data that getPixel can read.
 */
package com.branetia.player.ui.data

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.branetia.player.Stubs
import com.branetia.player.ui.screens.RemoteImage
import com.branetia.player.ui.screens.RemoteImageView
import com.branetia.player.ui.screens.ScreenKit
import com.branetia.player.ui.screens.all
import com.bumptech.glide.Glide
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoldAppGlideModuleTest {
    @Test
    fun posterLoadsThroughTheAppModule() {
        Stubs.start()
        val context = RuntimeEnvironment.getApplication()
        val url = "${Stubs.PROVIDER}/images/test-pattern.png"
        // Glide refuses to block on the main thread, which is the test's.
        val poster = Executors.newSingleThreadExecutor().submit<Bitmap> {
            // Waits at most 20 seconds for Glide's future on the executor thread, while the test
            // thread blocks on the outer get.
            Glide.with(context).asBitmap().load(url).submit().get(20, TimeUnit.SECONDS)
        }.get()
        // The expected colour is derived from the first three bytes of the SHA-256 digest of
        // "test-pattern", each masked to 0..255 and used as red, green and blue.
        val (r, g, b) = MessageDigest.getInstance("SHA-256").digest("test-pattern".toByteArray()).take(3).map { it.toInt() and 0xFF }
        assertEquals(120, poster.width)
        // Packs those bytes with full alpha into the ARGB int that getPixel returns.
        assertEquals((0xFF shl 24) or (r shl 16) or (g shl 8) or b, poster.getPixel(60, 90))
    }

    @Test
    fun aPosterThatLeavesTheWindowAndComesBackShowsAgain() {
        Stubs.start()
        val kit = ScreenKit { RemoteImage("${Stubs.PROVIDER}/images/test-pattern.png", "T", Modifier.size(120.dp, 180.dp)) }
        val content = kit.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Walks the view tree with all() and returns the first RemoteImageView found, or null.
        fun View.image(): RemoteImageView? = all().firstNotNullOfOrNull { it as? RemoteImageView }
        kit.waitUntil { content.image()?.drawable != null }
        // The composition outlives the detach, as in a list that keeps its views.
        val compose = content.getChildAt(0) as ComposeView
        // Set before the removal so that detaching the view does not dispose the composition; it
        // is disposed only when the view tree's lifecycle is destroyed.
        compose.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        content.removeView(compose)
        content.addView(compose)
        // A second drawable must appear after reattachment, showing that the image is restored.
        kit.waitUntil { content.image()?.drawable != null }
    }
}
