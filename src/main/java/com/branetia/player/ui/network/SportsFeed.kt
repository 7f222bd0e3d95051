package com.branetia.player.ui.network

import com.branetia.player.ui.data.MatchItem

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.sportsFeed(deviceId: String, deviceKey: String, timezoneOffsetMinutes: Int): List<MatchItem>? {
    return runCatching {
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
        // Clamp to the valid UTC offset range of +/-14 hours.
        val tzOffsetMinutes = timezoneOffsetMinutes.coerceIn(-840, 840)
        val json = GoldApiClient.request(
            "GET",
            "https://api.mediabox.example/v1/sports/feed.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&tz_offset_minutes=$tzOffsetMinutes"
        )
        // An explicit false ok or any thrown error gives null rather than an empty list.
        if (json.has("ok") && !json.optBoolean("ok", false)) return@runCatching null
        // A missing enabled counts as on. Only an explicit false gives an empty list.
        if (!json.optBoolean("enabled", true)) return@runCatching emptyList<MatchItem>()
        GoldApiClient.parseMatches(json)
    }.getOrNull()
}
