package com.branetia.player.ui

import com.branetia.player.ui.data.ContentType

// Converts app screens to and from the token strings used to save and restore navigation state.
private fun AppScreen.savedToken(): String = when (this) {
    // Each token here must match the string restoreAppScreen expects, or that saved screen
    // restores as null.
    AppScreen.Startup -> "startup"
    AppScreen.Activate -> "activate"
    AppScreen.Sync -> "sync"
    AppScreen.Profiles -> "profiles"
    AppScreen.Home -> "home"
    AppScreen.Search -> "search"
    AppScreen.Messages -> "messages"
    AppScreen.Downloads -> "downloads"
    AppScreen.Matches -> "matches"
    AppScreen.Sports -> "sports"
    AppScreen.Settings -> "settings"
    AppScreen.PlaylistDevice -> "playlistdevice"
    AppScreen.SpeedTest -> "speedtest"
    AppScreen.ServerStatus -> "serverstatus"
    is AppScreen.Catalog -> "catalog|${type.name}"
    is AppScreen.Player -> "player|$mediaId|${queueIds.joinToString(",")}"
    is AppScreen.Details -> "details|$mediaId"
}

private fun restoreAppScreen(token: String): AppScreen? {
    if (token.isBlank()) return null
    // The limit of 3 keeps the whole queue list in the third part, e.g. "player|m1|a,b" gives
    // ["player", "m1", "a,b"].
    val parts = token.split('|', limit = 3)
    return when (parts.firstOrNull()) {
        "startup" -> AppScreen.Startup
        "activate" -> AppScreen.Activate
        "sync" -> AppScreen.Sync
        "profiles" -> AppScreen.Profiles
        "home" -> AppScreen.Home
        "search" -> AppScreen.Search
        "messages" -> AppScreen.Messages
        "downloads" -> AppScreen.Downloads
        "matches" -> AppScreen.Matches
        "sports" -> AppScreen.Sports
        "settings" -> AppScreen.Settings
        "playlistdevice" -> AppScreen.PlaylistDevice
        "speedtest" -> AppScreen.SpeedTest
        "serverstatus" -> AppScreen.ServerStatus
        "catalog" -> parts.getOrNull(1)?.let { runCatching { ContentType.valueOf(it) }.getOrNull() }?.let(AppScreen::Catalog)
        "details" -> parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(AppScreen::Details)
        "player" -> {
            // A missing or blank mediaId makes the whole restore return null.
            val mediaId = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return null
            // An empty queue saves as "player|m1|", and its "" part filters down to an empty list.
            val queueIds = (parts.getOrNull(2) ?: "").split(',').filter { it.isNotBlank() }
            AppScreen.Player(mediaId = mediaId, queueIds = queueIds)
        }
        else -> null
    }
}
