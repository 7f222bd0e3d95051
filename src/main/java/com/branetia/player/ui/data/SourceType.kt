/*
 * Declares three constants with no fields, and their order sets ordinals 0, 1 and 2.
 */
package com.branetia.player.ui.data

enum class SourceType {
    NONE,
    M3U,
    XTREAM
}
