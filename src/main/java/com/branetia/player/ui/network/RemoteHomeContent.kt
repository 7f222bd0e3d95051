/*
 * Groups optional announcements, matches and a UI config into one value; each defaults to null, so
 * callers must handle any missing part.
 */
package com.branetia.player.ui.network

import com.branetia.player.ui.data.Announcement
import com.branetia.player.ui.data.MatchItem
import com.branetia.player.ui.data.RemoteUiConfig

data class RemoteHomeContent(
    val announcements: List<Announcement>? = null,
    val matches: List<MatchItem>? = null,
    val config: RemoteUiConfig? = null
)
