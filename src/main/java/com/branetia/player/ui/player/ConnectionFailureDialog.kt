/*
 * Shows a modal playback-failure dialog whose only way out, whether the button, Back or an outside
 * tap, calls onBack.
 */
package com.branetia.player.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * The title is fixed text, the body is PlaybackRecoveryPolicy.FAILURE_MESSAGE in white and centred
 * across the full width, and backLabel supplies the single button's text.
 */
@Composable
fun ConnectionFailureDialog(
    backLabel: String,
    onBack: () -> Unit
) {
    // A back press or outside tap calls the same onBack as the button, so every way out of the
    // dialog leaves.
    AlertDialog(
        onDismissRequest = onBack,
        title = {
            Text(text = "Connection Error")
        },
        text = {
            Text(
                text = PlaybackRecoveryPolicy.FAILURE_MESSAGE,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(onClick = onBack) {
                // uppercase() uses the root locale, so the label renders identically whatever the
                // device language.
                Text(
                    text = backLabel.uppercase()
                )
            }
        }
    )
}
