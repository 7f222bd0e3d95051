/*
 * Draws one playlist profile row in Compose: a tinted tile holding a play glyph, the profile name
 * above a status line, and a trailing connect marker. The profile and three flags are fixed when
 * the class is built, while invoke takes only the color, so one instance can be redrawn in
 * whatever color the caller picks. Every label is chosen from those flags at composition time. The
 * arabicUi flag only swaps label strings; this code sets no layout direction itself.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.PlaylistProfile
import com.branetia.player.ui.theme.GoldYellow

// Row content of a playlist profile card, drawn in the given content color.
internal class PlaylistRowContent(
    private val active: Boolean,
    private val arabicUi: Boolean,
    private val profile: PlaylistProfile,
    private val cleartextProvider: Boolean,
) {

    /**
     * The caller picks the content color when it draws
     * the row.
     */
    @Composable
    operator fun invoke(contentColor: Color) {
        // The row fills whatever space its parent gives it, so the card's size is set by the
        // caller.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile background is a fixed GoldYellow tint at 12% alpha; only the glyph follows
            // contentColor.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(GoldYellow.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("▶", color = contentColor, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 38dp tile, the 12dp
            // spacer and the trailing marker, which keeps the marker at the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(profile.name, color = contentColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The cleartext check comes first, so with cleartextProvider true, active true and
                // arabicUi false the line reads "HTTP • UNENCRYPTED", not "CONNECTED"; the status
                // is dimmed to 66% alpha under the name.
                Text(
                    if (cleartextProvider) {
                        if (arabicUi) "HTTP • اتصال غير مشفر" else "HTTP • UNENCRYPTED"
                    } else {
                        if (active) {
                            if (arabicUi) "متصل" else "CONNECTED"
                        } else {
                            if (arabicUi) "محمي" else "PROTECTED"
                        }
                    },
                    color = contentColor.copy(alpha = 0.66f),
                    fontSize = 10.sp,
                )
            }
            // This marker reads only active and arabicUi, so a cleartext provider that is active
            // still shows the check mark.
            Text(
                if (active) "✓" else if (arabicUi) "اتصال" else "CONNECT",
                color = contentColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
