/*
 * Encodes a string as a QR code on a background thread and shows it as an image once it is ready.
 * QrCode starts produceState keyed on the text. That runs qrBitmap on Dispatchers.Default,
 * converts the result to an ImageBitmap and stores it in the state. Nothing is drawn while the
 * state holds null.
 */
package com.branetia.player.ui.util

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun qrBitmap(text: String, size: Int = 480): Bitmap {
    val matrix = MultiFormatWriter()
        .encode(text, BarcodeFormat.QR_CODE, size, size)

    // Pixels are stored row by row, so (x, y) sits at y * size + x; with size 480, (3, 2) lands at
    // index 963.
    val pixels = IntArray(size * size)

    val black = 0xFF000000.toInt()
    val white = 0xFFFFFFFF.toInt()

    for (y in 0 until size) {
        val offset = y * size
        for (x in 0 until size) {
            pixels[offset + x] =
                if (matrix[x, y]) black else white
        }
    }

    return Bitmap.createBitmap(
        pixels,
        size,
        size,
        Bitmap.Config.RGB_565
    )
}

@Composable
fun QrCode(
    text: String,
    modifier: Modifier = Modifier
) {
    // A change of text cancels any running encode and starts a new one.
    val bitmap = produceState<ImageBitmap?>(
        initialValue = null,
        key1 = text
    ) {
        value = withContext(Dispatchers.Default) {
            qrBitmap(text).asImageBitmap()
        }
    }.value

    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "Activation QR",
            modifier = modifier
        )
    }
}
