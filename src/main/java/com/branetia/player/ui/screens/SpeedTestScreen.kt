/*
 * Shows a speed-test screen that measures latency, jitter and download speed when the user presses
 * its button. Each press increments runId, which restarts the LaunchedEffect. That effect calls
 * runPublicSpeedTest and stores either a PublicSpeedResult or a localized error in state, and the
 * when-block renders whichever is set. runPublicSpeedTest tries SPEED_TARGETS in order, taking
 * three first-byte timings and one timed download from each, and returns at the first target that
 * succeeds. Both kinds of measurement open their connections through openSpeedConnection, with
 * caching turned off and no content encoding requested.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlin.math.sqrt

/*
 * SPEED TEST
 * Direct public HTTPS throughput/ping test; OVH serves as an independent fallback.
 */
private const val LATENCY_BYTES = 2_048
/**
 * Only the Cloudflare URLs send this as the bytes parameter. The OVH target downloads whatever its
 * fixed file serves, and measureDownload stops reading after 8 seconds in either case.
 */
private const val DOWNLOAD_BYTES = 10_000_000
private const val CLOUDFLARE_DOWN = "https://speed.cloudflare.com/__down"
private const val OVH_DOWN = "https://proof.ovh.net/files/10Mb.dat"

/**
 * The URLs are built by functions, so each call reads System.nanoTime afresh. The latency index is
 * appended after it, which makes every request URL distinct.
 */
private data class SpeedTarget(val label: String, val latencyUrl: (Int) -> URL, val downloadUrl: () -> URL)

/**
 * Order matters: OVH is contacted only after any step against Cloudflare throws.
 */
private val SPEED_TARGETS = listOf(
    SpeedTarget(
        label = "Cloudflare • Nearby Edge",
        latencyUrl = { index ->
            URL("$CLOUDFLARE_DOWN?bytes=$LATENCY_BYTES&r=${System.nanoTime()}$index")
        },
        downloadUrl = {
            URL("$CLOUDFLARE_DOWN?bytes=$DOWNLOAD_BYTES&r=${System.nanoTime()}99")
        }
    ),
    SpeedTarget(
        label = "OVH • HTTPS fallback",
        latencyUrl = { index ->
            URL("$OVH_DOWN?r=${System.nanoTime()}$index")
        },
        downloadUrl = {
            URL("$OVH_DOWN?r=${System.nanoTime()}99")
        }
    )
)

@Composable
fun SpeedTestScreen(
    formFactor: FormFactor,
    strings: AppStrings,
    onBack: () -> Unit
) {
    fun tr(isArabic: Boolean, en: String, ar: String): String =
        if (isArabic) ar else en

    val isArabic = strings.isArabic
    var running by remember { mutableStateOf(false) }
    // Zero means no test has been started. Each press bumps the key, which cancels any running
    // effect and launches a new one.
    var runId by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<PublicSpeedResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(runId) {
        // The effect also launches on first composition with runId 0, and returning here keeps the
        // test from starting when the screen opens.
        if (runId == 0) return@LaunchedEffect
        running = true
        result = null
        error = null
        try {
            result = runPublicSpeedTest()
        } catch (cancelled: CancellationException) {
            // The broad Throwable catch below would otherwise turn leaving the screen into a shown
            // error. The finally block still clears running.
            throw cancelled
        } catch (t: Throwable) {
            // The message is fixed, and the caught exception's details are not shown.
            error = tr(
                isArabic,
                "Speed test failed. Check the internet connection and try again.",
                "فشل اختبار السرعة. تأكد من اتصال الإنترنت وحاول مرة أخرى."
            )
        } finally {
            running = false
        }
    }

    ScreenScaffold(
        title = tr(isArabic, "SPEED TEST", "اختبار السرعة"),
        subtitle = tr(
            isArabic,
            "Automatic nearby server • HTTPS fallback",
            "سيرفر قريب تلقائيًا • مع سيرفر احتياطي"
        ),
        formFactor = formFactor,
        backLabel = strings.back,
        onBack = onBack
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Running is checked first. Result and error cannot both be set, because the effect
            // clears both at the start and then assigns only one of them.
            when {
                running -> {
                    Text(
                        tr(isArabic, "Testing your connection…", "جاري اختبار اتصالك…"),
                        color = GoldYellow,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        tr(isArabic, "This normally takes a few seconds.", "عادةً يستغرق بضع ثوانٍ."),
                        color = GoldMuted,
                        fontSize = 12.sp
                    )
                }
                result != null -> {
                    // A delegated var cannot be smart-cast, so the non-null check above must be
                    // repeated.
                    val r = result!!
                    // Formats with the default locale to one decimal, so 87.46 shows as "87.5".
                    Text("${"%.1f".format(r.downloadMbps)} Mbps", color = GoldYellow, fontSize = 42.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        StatPill(tr(isArabic, "Latency ${r.latencyMs} ms", "الاستجابة ${r.latencyMs} ms"))
                        StatPill(tr(isArabic, "Jitter ${r.jitterMs} ms", "التذبذب ${r.jitterMs} ms"))
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(r.server, color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
                }
                error != null -> {
                    Text(error!!, color = GoldMuted, fontSize = 14.sp)
                }
                else -> {
                    Text(tr(isArabic, "Internet Speed Test", "اختبار سرعة الإنترنت"), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        tr(isArabic, "Uses a nearby CDN with an independent fallback.", "يستخدم أقرب CDN مع سيرفر احتياطي مستقل."),
                        color = GoldMuted,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            FocusSurface(
                modifier = Modifier.width(230.dp).height(54.dp),
                formFactor = formFactor,
                onClick = { if (!running) runId++ },
                normalColor = GoldYellow,
                focusedColor = Color.White,
                normalTextColor = Color.Black,
                focusedTextColor = Color.Black
            ) { textColor ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (running) {
                            tr(isArabic, "TESTING…", "جاري الفحص…")
                        } else {
                            tr(isArabic, "START SPEED TEST", "ابدأ اختبار السرعة")
                        },
                        color = textColor,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * The work runs on the IO dispatcher because HttpURLConnection calls block the thread.
 */
private suspend fun runPublicSpeedTest(): PublicSpeedResult =
    withContext(Dispatchers.IO) {
        var last: Throwable? = null
        for (target in SPEED_TARGETS) {
            try {
                // The three samples run one after another with indices 0, 1 and 2, and each opens
                // its own connection.
                val latencySamples = List(3) { index -> measureFirstByte(target.latencyUrl(index)) }
                val avg = latencySamples.average()
                // Jitter is the population standard deviation. For samples 40, 50 and 60 ms, the
                // mean is 50 and the squared deviations are 100, 0 and 100. Their mean is about
                // 66.7, whose square root, 8.16, rounds to 8 ms.
                val jitter = sqrt(latencySamples.map { sample -> (sample - avg) * (sample - avg) }.average())
                val download = measureDownload(target.downloadUrl())
                // A zero rate counts as a failure, so the next target is tried.
                if (download <= 0.0) throw IllegalStateException("No download data received")
                return@withContext PublicSpeedResult(
                    server = target.label,
                    latencyMs = avg.roundToInt(),
                    jitterMs = jitter.roundToInt(),
                    downloadMbps = download
                )
            } catch (t: Throwable) {
                // A failure in either phase moves on to the next target, and only the most recent
                // failure is kept.
                last = t
            }
        }
        // The fallback exception is used only when SPEED_TARGETS is empty; otherwise the last
        // target's failure is rethrown.
        throw last ?: IllegalStateException("Speed-test servers unavailable")
    }

/**
 * openConnection does not contact the server; the connection is made when the caller first reads
 * responseCode.
 */
@Throws(IOException::class)
private fun openSpeedConnection(url: URL, readTimeoutMs: Int): HttpURLConnection =
    (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // Both measurements share the 7-second connect limit, while each caller picks its own read
        // timeout.
        connectTimeout = 7_000
        readTimeout = readTimeoutMs
        instanceFollowRedirects = true
        useCaches = false
        // Asking for identity keeps the counted bytes equal to the transferred body rather than to
        // a decompressed size.
        setRequestProperty("Accept-Encoding", "identity")
        setRequestProperty("Cache-Control", "no-cache, no-store")
        setRequestProperty("Pragma", "no-cache")
        setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
    }

private fun measureFirstByte(url: URL): Long {
    // The clock starts before opening, so the sample includes DNS lookup, connect, TLS and the
    // server's time to the first byte, truncated to whole milliseconds.
    val started = System.nanoTime()
    val connection = openSpeedConnection(url, readTimeoutMs = 8_000)
    try {
        val code = connection.responseCode
        // A non-2xx status throws, which counts as a failure of the whole target.
        if (code !in 200..299) throw IllegalStateException("HTTP $code")
        // Only one byte is read, and the rest of the body is dropped when the stream closes.
        connection.inputStream.use { input ->
            input.read()
        }
        return (System.nanoTime() - started) / 1_000_000L
    } finally {
        connection.disconnect()
    }
}

private fun measureDownload(url: URL): Double {
    val connection = openSpeedConnection(url, readTimeoutMs = 15_000)
    // Connecting happens at responseCode, after this point, so handshake time is included in the
    // elapsed time.
    val started = System.nanoTime()
    try {
        val code = connection.responseCode
        if (code !in 200..299) throw IllegalStateException("HTTP $code")
        var total = 0L
        connection.inputStream.use { input ->
            val buffer = ByteArray(128 * 1024)
            // Stop reading after 8 seconds even if the body is not finished.
            while (System.nanoTime() - started < 8_000_000_000L) {
                // The 8-second limit is checked only between reads. A single blocked read can wait
                // up to the 15-second read timeout, so elapsed time may exceed 8 seconds.
                val read = input.read(buffer)
                // read returns -1 at end of stream. It cannot return 0 here, because the buffer is
                // never empty.
                if (read <= 0) break
                total += read
            }
        }
        val elapsedSeconds = (System.nanoTime() - started) / 1_000_000_000.0
        // For example, 50,000,000 bytes in 8 seconds gives 400 megabits / 8 = 50 Mbps. The 1 ms
        // floor prevents division by zero.
        return (total * 8.0 / 1_000_000.0) / elapsedSeconds.coerceAtLeast(0.001)
    } finally {
        connection.disconnect()
    }
}
