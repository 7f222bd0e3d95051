/*
 * Subtitle text colours, each with a label for display.
 */
package com.branetia.player.ui.data

enum class SubtitleColor(val label: String) {
    WHITE("White"),
    YELLOW("Yellow"),
    CYAN("Cyan")
}
