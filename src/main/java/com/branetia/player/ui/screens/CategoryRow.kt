/*
 * Draws one category entry as a horizontal row, with the title on the left and its item count on
 * the right. Both texts are tinted with the colour passed at each call, so the caller chooses the
 * highlight style.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.data.ContentCategory

internal class CategoryRow(
    private val cat: ContentCategory,
    private val count: Int
) {
    @Composable
    operator fun invoke(c: Color) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                cat.title,
                modifier = Modifier.weight(1f),
                color = c,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                count.toString(),
                color = c.copy(alpha = 0.62f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
