/*
 * Shows the list of offline downloads. DownloadsScreen reads every record from
 * OfflineDownloadManager and reads it again whenever the manager's revision or a local 700 ms
 * pulse changes. It shows either an empty-state message or a lazy list of rows. Each DownloadRow
 * turns one record into a localized state label and colour, an optional progress bar with byte
 * counts, one action that depends on the state, and a delete button. Row actions call back into
 * the manager by media id, or pass the id to onPlay, and the next read reflects the result.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.OfflineDownloadManager
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldGreen
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldSurface2
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
fun DownloadsScreen(
    formFactor: FormFactor,
    strings: AppStrings,
    onBack: () -> Unit,
    onPlay: (String) -> Unit
) {
    val context = LocalContext.current
    // Used as a key of the remember below, so a different value on recomposition fetches the list
    // again.
    val revision = OfflineDownloadManager.revision
    // A counter that exists only to invalidate the remembered list; each increment recomposes the
    // screen and reads all() again, so progress moves even when revision stays the same.
    var pulse by remember { mutableLongStateOf(0L) }

    // Ticks periodically so the list is re-read and progress stays current.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition, before the first tick; leaving
        // composition cancels the effect, which also ends the infinite loop.
        OfflineDownloadManager.initialize(context)
        while (true) {
            delay(700)
            pulse++
        }
    }

    // Recomputed only when revision or pulse changes; other recompositions reuse the previous
    // snapshot.
    val items = remember(revision, pulse) { OfflineDownloadManager.all(context) }
    ScreenScaffold(
        title = if (strings.isArabic) "التنزيلات" else "DOWNLOADS",
        subtitle = if (strings.isArabic) "الأفلام والحلقات المحفوظة على هذا الجهاز" else "Movies and episodes saved on this device",
        formFactor = formFactor,
        backLabel = strings.back,
        onBack = onBack
    ) {
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (strings.isArabic) "ما عندك تنزيلات إلى الآن" else "No downloads yet",
                    color = GoldMuted,
                    fontSize = 15.sp
                )
            }
            // Leaving the content lambda early means the LazyColumn is never built when there are
            // no records.
            return@ScreenScaffold
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keying by mediaId keeps row identity stable as records change order or vanish;
            // mediaIds must be unique, since duplicate keys make LazyColumn throw. The callbacks
            // index into the items snapshot captured at this composition.
            items(items.size, key = { index -> items[index].mediaId }) { index ->
                DownloadRow(
                    record = items[index],
                    formFactor = formFactor,
                    arabic = strings.isArabic,
                    onPlay = { onPlay(items[index].mediaId) },
                    onPause = { OfflineDownloadManager.pause(context, items[index].mediaId) },
                    onResume = { OfflineDownloadManager.resume(context, items[index].mediaId) },
                    onRetry = { OfflineDownloadManager.resume(context, items[index].mediaId) },
                    onDelete = { OfflineDownloadManager.remove(context, items[index].mediaId) }
                )
            }
            // A trailing gap after the last row, inside the scrollable area.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
internal fun DownloadRow(
    record: OfflineDownloadManager.Record,
    formFactor: FormFactor,
    arabic: Boolean,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit
) {
    // progress is a fraction: 0.456 becomes 45.6, which rounds to 46. Clamping keeps the label
    // within 0–100 even if the fraction falls outside 0..1.
    val progress = (record.progress * 100f).roundToInt().coerceIn(0, 100)
    // Exhaustive over State with no else branch, so a new state must be given a label here.
    val state = when (record.state) {
        OfflineDownloadManager.State.QUEUED -> if (arabic) "بانتظار البدء" else "Queued"
        OfflineDownloadManager.State.DOWNLOADING -> (if (arabic) "جاري التحميل " else "Downloading ") + "$progress%"
        OfflineDownloadManager.State.WAITING_FOR_NETWORK -> if (arabic) "بانتظار الإنترنت" else "Waiting for network"
        OfflineDownloadManager.State.PAUSED -> if (arabic) "متوقف مؤقتًا" else "Paused"
        OfflineDownloadManager.State.COMPLETED -> if (arabic) "تم التحميل" else "Downloaded"
        OfflineDownloadManager.State.FAILED -> if (arabic) "فشل التحميل" else "Failed"
    }
    val stateColor = when (record.state) {
        OfflineDownloadManager.State.COMPLETED -> GoldGreen
        OfflineDownloadManager.State.FAILED -> GoldRed
        // Paused uses a literal colour rather than a theme constant; queued, downloading and
        // waiting states fall through to GoldYellow.
        OfflineDownloadManager.State.PAUSED -> Color(0xFFFFB84D)
        else -> GoldYellow
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(GoldSurface, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The width depends on form factor and the 2:3 ratio sets the height: 72 dp wide gives 108
        // dp tall, and 92 dp gives 138 dp.
        Box(
            Modifier
                .width(if (formFactor == FormFactor.TABLET) 92.dp else 72.dp)
                .aspectRatio(2f / 3f)
                .background(GoldSurface2, RoundedCornerShape(12.dp))
        ) {
            RemoteImage(
                url = record.posterUrl,
                placeholder = record.title,
                modifier = Modifier.fillMaxSize(),
                targetLongEdge = 320,
                cacheClass = ArtworkCacheClass.POSTER
            )
        }
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives the text column all the width left after the poster and the spacer.
        Column(Modifier.weight(1f)) {
            Text(record.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Season 2, episode 5 gives "S2 • E5"; episode only gives "E5", because the separator
            // is added only after existing text; neither gives blank, which falls back to
            // subtitle.
            val meta = buildString {
                record.season?.let { append("S$it") }
                record.episode?.let {
                    if (isNotBlank()) append(" • ")
                    append("E$it")
                }
            }.ifBlank { record.subtitle }
            // The meta line is omitted entirely when both episode info and subtitle are blank.
            if (meta.isNotBlank()) {
                Text(meta, color = GoldMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(7.dp))
            Text(state, color = stateColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The bar and byte counts appear only while a transfer is active, waiting or paused,
            // not for queued, completed or failed records.
            if (record.state == OfflineDownloadManager.State.DOWNLOADING ||
                record.state == OfflineDownloadManager.State.WAITING_FOR_NETWORK ||
                record.state == OfflineDownloadManager.State.PAUSED
            ) {
                Spacer(Modifier.height(7.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(99.dp))
                ) {
                    // The fill uses the raw progress fraction, not the clamped percentage: 0.25
                    // fills a quarter of the track.
                    Box(
                        Modifier
                            .fillMaxWidth(record.progress)
                            .fillMaxHeight()
                            .background(GoldYellow, RoundedCornerShape(99.dp))
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The total is appended only when it is known to be positive, e.g. "512 MB / 1.5
                // GB", or just "512 MB" when totalBytes is 0.
                Text(
                    formatBytes(record.downloadedBytes) +
                        if (record.totalBytes > 0L) " / ${formatBytes(record.totalBytes)}" else "",
                    color = GoldMuted,
                    fontSize = 9.sp
                )
            }
            // Error text is shown only for failed records with a non-blank message, limited to two
            // lines.
            if (record.state == OfflineDownloadManager.State.FAILED && record.error.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(record.error, color = GoldRed.copy(alpha = 0.9f), fontSize = 9.sp, maxLines = 2)
            }
            Spacer(Modifier.height(9.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one primary action per state; queued, downloading and waiting all offer
                // pause.
                when (record.state) {
                    OfflineDownloadManager.State.QUEUED,
                    OfflineDownloadManager.State.DOWNLOADING,
                    OfflineDownloadManager.State.WAITING_FOR_NETWORK -> DownloadAction(if (arabic) "إيقاف مؤقت" else "PAUSE", onPause)
                    OfflineDownloadManager.State.PAUSED -> DownloadAction(if (arabic) "متابعة" else "RESUME", onResume)
                    OfflineDownloadManager.State.COMPLETED -> DownloadAction(if (arabic) "تشغيل" else "PLAY", onPlay)
                    OfflineDownloadManager.State.FAILED -> DownloadAction(if (arabic) "إعادة" else "RETRY", onRetry)
                }
                // Delete is offered in every state, alongside the primary action.
                DownloadAction(if (arabic) "حذف" else "DELETE", onDelete, danger = true)
            }
        }
    }
}

@Composable
private fun DownloadAction(label: String, onClick: () -> Unit, danger: Boolean = false) {
    // Background is applied first and padding last, so both the drawn pill and the clickable area
    // include the padding.
    Box(
        Modifier
            .background(if (danger) GoldRed.copy(alpha = 0.18f) else GoldSurface2, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp)
    ) {
        Text(label, color = if (danger) GoldRed else GoldYellow, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses binary units (1 MB = 1,048,576 bytes). 1,572,864,000 bytes is 1500 MB, which is at least
 * 1024, so it shows "1.5 GB"; 5,000,000 bytes is about 4.77 MB and shows "5 MB". format uses the
 * device's default locale, so the decimal separator can vary.
 */
private fun formatBytes(value: Long): String {
    // Zero or negative counts short-circuit to "0 MB".
    if (value <= 0L) return "0 MB"
    val mb = value.toDouble() / (1024.0 * 1024.0)
    return if (mb >= 1024.0) "%.1f GB".format(mb / 1024.0) else "%.0f MB".format(mb)
}
