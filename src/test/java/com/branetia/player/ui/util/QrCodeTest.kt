/*
 * Checks that the QrCode composable encodes its text. It renders the code in an activity and draws
 * the decor view into a bitmap. The bitmap is decoded with ZXing, retrying frame by frame until a
 * code is read, and the decoded text must equal the input.
 */
package com.branetia.player.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeTest {
    @Test
    fun qrHoldsTheTextItWasGiven() {
        val text = "https://media-portal.example/activate?device=GA-1234-ABCD&key=k"
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { QrCode(text, Modifier.size(240.dp)) }
        val view = activity.window.decorView
        // The decor view already has its size after setup, so the bitmap covers the whole window.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var decoded: String? = null
        // The code is encoded off the main thread, so frames run until it is drawn.
        repeat(50) {
            // Once decoded, the remaining rounds do nothing; repeat itself cannot be stopped
            // early.
            if (decoded != null) return@repeat
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            view.draw(Canvas(shot))
            decoded = decode(shot)
        }
        assertEquals(text, decoded)
    }

    private fun decode(bitmap: Bitmap): String? {
        // getPixels fills the array row by row with a stride of the bitmap width, the layout
        // RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // ZXing throws when no code is found, for example before the code is drawn. runCatching
        // turns that into null, so the loop tries again.
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
    }
}
