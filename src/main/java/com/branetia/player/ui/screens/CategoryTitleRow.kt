/*
 * Draws a one-line category header. The category title sits on the left and its item count on the
 * right, both in a color given by the caller. The row fills its parent and is padded 12 dp on each
 * side.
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

internal class CategoryTitleRow(
    private val category: ContentCategory,
    private val count: Int
) {
    /**
     * The color is passed on each call instead of being stored, so the same instance can be drawn
     * in different colors without being rebuilt.
     */
    @Composable
    operator fun invoke(c: Color) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all the width the count leaves free. A long title is cut
            // with an ellipsis on one line instead of pushing the count out of the row.
            Text(
                text = category.title,
                modifier = Modifier.weight(1f),
                color = c,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The count reuses the title color at 62% opacity and a smaller size; a count of 0
            // still shows as "0".
            Text(
                text = count.toString(),
                color = c.copy(alpha = 0.62f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
