package com.branetia.player.ui.data

/**
 * Subtitle display preferences.
 */
data class SubtitlePreferences(
    val enabled: Boolean = true,
    val sizeSp: Int = 40,
    val color: SubtitleColor = SubtitleColor.WHITE,
    val background: SubtitleBackground = SubtitleBackground.BLACK
)
