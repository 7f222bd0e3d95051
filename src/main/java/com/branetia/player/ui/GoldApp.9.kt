package com.branetia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.util.AppStrings
import com.branetia.player.ui.util.QrCode

// Renewal dialog: a title, the days remaining or an expiry notice, and an activation
// QR code with its link.
@Composable
private fun RenewalDialog(
    strings: AppStrings,
    status: SubscriptionStatus,
    activationUrl: String,
    onDismiss: () -> Unit
) {
    // A null daysRemaining becomes 0, so a subscription that is not expired but has no known count
    // still shows "0" in the large number and in the body.
    val days = status.daysRemaining ?: 0
    val title = if (status.expired) strings.expiredTitle else strings.expiresSoonTitle
    // Only the not-expired body repeats the count, e.g. 5 days gives the soon-expiring text, a
    // newline, then "5 " plus the days label and a period.
    val body = if (status.expired) {
        strings.expiredBody
    } else {
        "${strings.expiresSoonBody}\n$days ${strings.daysRemaining}."
    }
    // OK and tapping outside both call onDismiss, and the empty dismissButton leaves OK as the
    // only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        dismissButton = {},
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // The white backing and padding keep a light margin around the QR code whatever
                // the dialog colours are.
                Box(
                    modifier = Modifier.size(150.dp).background(Color.White, RoundedCornerShape(18.dp)).padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    QrCode(activationUrl, Modifier.fillMaxSize())
                }
                // weight(1f) gives this column the width left after the 150dp code box and the
                // 18dp gap.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // An expired subscription shows no large count.
                    if (!status.expired) {
                        Text(days.toString(), color = GoldRed, fontSize = 42.sp, fontWeight = FontWeight.Black)
                        Text(strings.daysRemaining, color = GoldRed, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                    }
                    Text(body, color = Color.DarkGray)
                    Spacer(Modifier.height(10.dp))
                    // This host text is fixed and is not read from activationUrl.
                    Text("media-portal.example", color = Color(0xFF8A6F00), fontWeight = FontWeight.Bold)
                }
            }
        }
    )
}
