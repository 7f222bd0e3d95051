/*
 * Draws one row of a screen size menu, with the label at the left and, at the right, a check mark
 * when the shared screenSizeMode state equals this row's mode.
 */
package com.branetia.player.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text

/**
 * Reading screenSizeMode.intValue during composition makes each row recompose when the selected
 * mode changes, so the check mark moves with no extra wiring.
 */
@Composable
internal fun PlayerScreenSizeRow(
    label: String,
    mode: Int,
    screenSizeMode: MutableIntState,
    color: Color,
) {
    // SpaceBetween with fillMaxSize pushes the label and the check mark to opposite edges, each 14
    // dp in from its side.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both texts use the caller's color, so the label and the check mark always change color
        // together.
        Text(
            text = label,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
        // Check mark on the currently selected screen size mode
        Text(
            text = if (screenSizeMode.intValue == mode) "\u2713" else "",
            color = color,
            fontWeight = FontWeight.Black,
        )
    }
}
