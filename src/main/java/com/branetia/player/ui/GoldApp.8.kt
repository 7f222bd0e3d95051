package com.branetia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branetia.player.ui.data.AppUpdateConfig

// Update prompt; a required update cannot be dismissed from outside the dialog.
@Composable
private fun AppUpdateDialog(
    update: AppUpdateConfig,
    isArabic: Boolean,
    onUpdate: () -> Unit,
    onLater: (() -> Unit)?
) {
    val title = if (isArabic) "تحديث Gold App KW" else "Gold App KW Update"
    val defaultBody = if (update.required) {
        if (isArabic) "يلزم تحديث التطبيق للمتابعة." else "An app update is required to continue."
    } else {
        if (isArabic) "يتوفر تحديث جديد للتطبيق." else "A new app update is available."
    }

    // Back press or outside tap calls onLater only for an optional update, and does nothing when
    // onLater is null.
    AlertDialog(
        onDismissRequest = {
            if (!update.required) onLater?.invoke()
        },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text(if (isArabic) "تحديث" else "UPDATE")
            }
        },
        dismissButton = {
            if (onLater != null) {
                // The LATER button appears only when onLater is given, whether or not the update
                // is required.
                TextButton(onClick = onLater) {
                    Text(if (isArabic) "لاحقًا" else "LATER")
                }
            }
        },
        title = {
            Text(title, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A message of only whitespace counts as blank, so the default body for the
                // required or optional case is shown.
                Text(
                    update.message.ifBlank { defaultBody },
                    color = Color.DarkGray
                )
                // The version line is left out entirely when no target version name is set.
                if (update.targetVersionName.isNotBlank()) {
                    Text(
                        text = (if (isArabic) "الإصدار: " else "Version: ") + update.targetVersionName,
                        color = Color.Gray,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}
