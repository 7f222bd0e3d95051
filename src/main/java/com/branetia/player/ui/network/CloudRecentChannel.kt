/*
 * Pairs a media id with an optional title, which defaults to empty.
 */
package com.branetia.player.ui.network

data class CloudRecentChannel(
    val mediaId: String,
    val title: String = "",
)
