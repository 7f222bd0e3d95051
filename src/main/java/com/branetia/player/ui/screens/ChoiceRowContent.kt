/*
 * Draws one settings choice row, with the label at the left and a selection mark at the right,
 * both in the color given when invoked; the mark depends on whether the choice's value equals the
 * held selected value.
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

internal class ChoiceRowContent(
    private val choice: SettingsChoice<*>,
    private val selected: Any?,
) {
    @Composable
    operator fun invoke(c: Color) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                choice.label,
                color = c,
                fontWeight = FontWeight.SemiBold,
            )
            // Check mark for the currently selected choice, empty box otherwise
            Text(
                if (choice.value == selected) "✓" else "□",
                color = c,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
