package com.branetia.player.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.player.ui.theme.GoldYellow

/**
 * Picking a track never closes the dialog here; only Close or a dismiss request calls onDismiss.
 * onAudio and onSubtitle only ever get a non-null name from the lists.
 */
@Composable
private fun TrackDialog(
    audioLanguages: List<String>,
    subtitleLanguages: List<String>,
    onAudio: (String?) -> Unit,
    onSubtitle: (String?) -> Unit,
    onSubtitleOff: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Tracks") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("AUDIO", color = GoldYellow)
                // With no audio languages there is no button, so onAudio is never called.
                if (audioLanguages.isEmpty()) Text("Source default")
                audioLanguages.forEach { language ->
                    TextButton(onClick = { onAudio(language) }) { Text(language) }
                }
                Spacer(Modifier.height(8.dp))
                Text("SUBTITLES", color = GoldYellow)
                // Off is always shown, even with no subtitle tracks listed.
                TextButton(onClick = onSubtitleOff) { Text("Off") }
                if (subtitleLanguages.isEmpty()) Text("No subtitle tracks detected")
                subtitleLanguages.forEach { language ->
                    TextButton(onClick = { onSubtitle(language) }) { Text(language) }
                }
            }
        }
    )
}
