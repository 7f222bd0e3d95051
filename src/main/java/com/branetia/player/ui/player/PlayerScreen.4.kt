package com.branetia.player.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.theme.GoldYellow
import kotlin.ranges.coerceAtLeast

// This excerpt holds part of the player screen file: a time formatter, and the player button
// and report dialog composables.
// Members used here but declared in other parts of the file:
//   @Composable private fun issuesContent(issues: List<String>, onSent: (String) -> Unit)
//   @Composable private fun dismissButtonContent(onDismiss: () -> Unit)
//   @Composable private fun ReportDialogTitle()

private fun formatPlaybackTime(ms: Long): String {
    // Negative positions clamp to zero, and integer division drops leftover milliseconds, so
    // 65_999 ms gives 65 s and "01:05".
    val total = (ms.coerceAtLeast(0L)) / 1000L
    val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
    // The hours field appears only from one hour up: 3_725_000 ms gives "1:02:05". Shorter times
    // use two-digit minutes.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

@Composable
private fun PlayerButton(label: String, formFactor: FormFactor, modifier: Modifier = Modifier,
                         onFocus: (Boolean) -> Unit = {}, onClick: () -> Unit) {
    FocusSurface(modifier.height(40.dp), formFactor, onClick, containerColor = Color(0xCC18181C),
        focusedContainerColor = GoldYellow, contentColor = Color.White, focusedContentColor = Color.Black,
        cornerRadius = 10, onFocused = onFocus) { c ->
        Box(Modifier.fillMaxHeight().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            // c is the colour FocusSurface passes to its content. It matches the white or black
            // text colour given above for the dark unfocused and gold focused backgrounds.
            Text(label, color = c, fontSize = 11.sp)
        }
    }
}

@Composable
private fun ReportDialog(onDismiss: () -> Unit, onSent: (String) -> Unit) {
    val issues = listOf("يعلق / Buffering", "ما فيه ترجمة / No subtitles", "الترجمة غير متزامنة / Subtitle sync",
        "الصوت غير عن الصورة / Audio sync", "ما فيه صوت / No audio", "الفيديو ما يشتغل / Video not playing",
        "الجودة ضعيفة / Poor quality", "فيلم أو حلقة غلط / Wrong content", "مشكلة ثانية / Other")
    // confirmButton is empty, so the dismiss slot and the issues list supply the dialog's actions.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { dismissButtonContent(onDismiss) },
        title = { ReportDialogTitle() },
        text = { issuesContent(issues, onSent) }
    )
}
