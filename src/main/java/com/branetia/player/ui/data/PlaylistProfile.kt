/*
 * Pairs a display name with the source configuration it refers to.
 */
package com.branetia.player.ui.data

data class PlaylistProfile(
    val name: String,
    val source: SourceConfig,
)
