package com.branetia.player.ui.network

import java.net.URLEncoder

internal fun fetchMessageFeed(
    deviceId: String,
    deviceKey: String,
    languageCode: String,
    generation: Long
): RemoteMessageFeed? {
    return runCatching {
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
        val language = languageCode.lowercase().takeIf { it == "ar" } ?: "en"
        val encodedLanguage = URLEncoder.encode(language, "UTF-8")
        val payload = GoldApiClient.request(
            method = "GET",
            urlString = "https://api.media-service.example/v1/messages/feed.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&generation=${generation.coerceAtLeast(0L)}&language=$encodedLanguage"
        )
        if (!payload.optBoolean("ok", false)) return@runCatching null

        val changed = payload.optBoolean("changed", false)
        RemoteMessageFeed(
            changed = changed,
            generation = payload.optLong("generation", generation).coerceAtLeast(0L),
            announcements = if (changed) GoldApiClient.parseAnnouncements(payload) else null
        )
    }.getOrNull()
}
