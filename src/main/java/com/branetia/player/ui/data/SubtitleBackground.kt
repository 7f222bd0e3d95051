/*
 * Subtitle background styles, each with a label for display.
 */
package com.branetia.player.ui.data

enum class SubtitleBackground(val label: String) {
    NONE("None"),
    BLACK("Black"),
    SHADOW("Shadow")
}
