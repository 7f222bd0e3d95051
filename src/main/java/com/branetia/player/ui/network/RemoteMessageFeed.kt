/*
 * Carries a changed flag, a generation number and an optional announcement list.
 */
package com.branetia.player.ui.network

import com.branetia.player.ui.data.Announcement

/**
 * Announcements are null when omitted, which differs from an empty list.
 */
data class RemoteMessageFeed(
    val changed: Boolean,
    val generation: Long,
    val announcements: List<Announcement>? = null
)
