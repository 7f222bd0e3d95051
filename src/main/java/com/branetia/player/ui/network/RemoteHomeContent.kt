package com.branetia.player.ui.network

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.remoteHomeContent(
    deviceId: String,
    deviceKey: String,
    languageCode: String
): RemoteHomeContent? {
    val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
    val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
    // Only Arabic is served as-is; every other language falls back to English.
    val lang = languageCode.lowercase(Locale.ROOT).takeIf { it == "ar" } ?: "en"
    val encodedLang = URLEncoder.encode(lang, "UTF-8")
    val paths = listOf("https://api.mediabox.example/v1/config/ui", "https://api.mediabox.example/v1/config/ui.php").distinct()

    // Try each endpoint in turn; the first one yielding usable content wins.
    for (path in paths) {
        // A request or parse error only moves on to the next endpoint and never escapes the
        // function.
        val parsed = runCatching {
            val json = GoldApiClient.request(
                "GET",
                "$path?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&language=$encodedLang&lang=$encodedLang&legacy_matches=0"
            )
            // Only an explicit false ok rejects this endpoint, and a response without ok is still
            // parsed.
            if (json.has("ok") && !json.optBoolean("ok", false)) return@runCatching null

            val announcementsNode = GoldApiClient.findObjectContainingAny(json, GoldApiClient.ANNOUNCEMENT_KEYS)
            val matchesNode = GoldApiClient.findObjectContainingAny(json, GoldApiClient.MATCH_KEYS)
            val uiConfig = GoldApiClient.parseRemoteUiConfig(json)

            // Any one of the three parts is enough. The parts that were not found stay null.
            if (announcementsNode != null || matchesNode != null || uiConfig != null) {
                RemoteHomeContent(
                    announcementsNode?.let { GoldApiClient.parseAnnouncements(it) },
                    matchesNode?.let { GoldApiClient.parseMatches(it) },
                    uiConfig
                )
            } else {
                null
            }
        }.getOrNull()

        if (parsed != null) return parsed
    }
    // Null means every endpoint failed or had nothing usable.
    return null
}
