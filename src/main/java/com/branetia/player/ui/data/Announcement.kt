/*
 * Titled message with a banner tone, shown on home unless showOnHome is false.
 */
package com.branetia.player.ui.data

data class Announcement(
    val id: String,
    val title: String,
    val message: String,
    val tone: BannerTone,
    val showOnHome: Boolean = true
)
