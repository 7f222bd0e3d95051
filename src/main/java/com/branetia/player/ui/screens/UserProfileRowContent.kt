package com.branetia.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.data.GoldUserProfile
import com.branetia.player.ui.theme.GoldMuted

// Row content for a profile entry; c is the content color supplied by the enclosing card.
internal fun userProfileRowContent(
    profile: GoldUserProfile,
    activeId: String,
    arabicUi: Boolean
): @Composable (Color) -> Unit = { c ->
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(profile.avatar, fontSize = 32.sp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the name column all width left after the avatar and spacer, so the EDIT
        // label stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                profile.name,
                color = c,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
            // Only exact Color.Black as content color gets black at 65% alpha; any other color,
            // even near-black, gets GoldMuted. Matching activeId shows "Current profile" instead
            // of the slot number.
            Text(
                tr(
                    arabicUi,
                    if (profile.id == activeId) "Current profile" else "Profile ${profile.slot}",
                    if (profile.id == activeId) "البروفايل الحالي" else "بروفايل ${profile.slot}"
                ),
                color = if (c == Color.Black) Color.Black.copy(alpha = 0.65f) else GoldMuted,
                fontSize = 11.sp
            )
        }
        // Uses the card's content color c.
        Text(
            tr(arabicUi, "EDIT", "تعديل"),
            color = c,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
