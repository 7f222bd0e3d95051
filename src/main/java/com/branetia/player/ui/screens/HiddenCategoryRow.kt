/*
 * Draws one row for a content category, with its title on the left and a HIDDEN or VISIBLE label
 * on the right, both tinted with the given color.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.data.ContentCategory

@Composable internal fun HiddenCategoryRow(c: Color, category: ContentCategory, hidden: Boolean) {
    Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(category.title, color = c, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The status label uses the same color at 72% alpha and smaller bold text, so it reads as
        // secondary to the title.
        Text(if (hidden) "HIDDEN" else "VISIBLE", color = c.copy(alpha = .72f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
