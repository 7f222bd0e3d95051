/*
 * Builds a dark Material 3 color scheme from gold-accented constants; GoldTheme wraps composable
 * content in MaterialTheme using it.
 */
package com.branetia.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val GoldYellow = Color(0xFFFFD800)
val GoldBackground = Color(0xFF0C0C0E)
val GoldSurface = Color(0xFF18181C)
val GoldSurface2 = Color(0xFF232329)
val GoldMuted = Color(0xFF9B9BA1)
val GoldRed = Color(0xFFFF5D5D)
val GoldBlue = Color(0xFF66C2FF)
val GoldGreen = Color(0xFF5DDA8A)

/**
 * Only six roles are set; the rest keep darkColorScheme defaults, so the remaining constants are
 * not part of MaterialTheme.colorScheme.
 */
private val Colors = darkColorScheme(
    primary = GoldYellow,
    onPrimary = Color.Black,
    background = GoldBackground,
    onBackground = Color.White,
    surface = GoldSurface,
    onSurface = Color.White
)

@Composable
fun GoldTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Colors,
        content = content
    )
}
