package com.branetia.player.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// This file shows part of the PlayerScreen top-level declarations. This part holds the
// report dialog's issue list and dismiss button, and the track selection dialog.
// Used here, declared in other parts:
//   @Composable fun trackDialogLambda0(onDismiss: () -> Unit)
//   @Composable fun trackDialogLambda1(audioLanguages: List<String>, onSubtitleOff: () -> Unit, subtitleLanguages: List<String>, onAudio: (String) -> Unit, onSubtitle: (String) -> Unit)

// Scrollable list of report issues, one full-width button per issue.
@Composable
private fun reportDialogIssues(issues: List<String>, onSent: (String) -> Unit) {
    // Height is capped at 430dp and the rest scrolls, so a long issue list cannot stretch the
    // dialog off screen. An empty list gives an empty column.
    Column(
        modifier = Modifier
            .heightIn(max = 430.dp)
            .verticalScroll(rememberScrollState())
    ) {
        for (issue in issues) {
            // Each button passes its own issue string to onSent, and duplicate strings give
            // duplicate buttons.
            TextButton(
                onClick = { onSent(issue) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(issue)
            }
        }
    }
}

@Composable
private fun reportDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        ArabicText("Cancel")
    }
}

@Composable
private fun TrackDialog(
    audioLanguages: List<String>,
    subtitleLanguages: List<String>,
    onAudio: (String) -> Unit,
    onSubtitle: (String) -> Unit,
    onSubtitleOff: () -> Unit,
    onDismiss: () -> Unit
) {
    // Outside taps and the confirm slot both use onDismiss, and no separate dismiss button is set.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            trackDialogLambda0(onDismiss)
        },
        title = { ArabicText("Audio / Subtitles") },
        text = {
            trackDialogLambda1(audioLanguages, onSubtitleOff, subtitleLanguages, onAudio, onSubtitle)
        }
    )
}
