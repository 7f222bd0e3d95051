package com.branetia.player.ui.network

import com.branetia.player.ui.data.PlaylistProfile
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SourceType
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

suspend fun deviceStatusFetch(deviceId: String, deviceKey: String): DeviceActivationStatus {
    // Any exception from encoding, the request or parsing becomes an Error carrying its message,
    // or "Connection failed" when the message is null.
    return runCatching {
        // Encoding keeps an id or key containing & or = from breaking the query string.
        val encodedId = URLEncoder.encode(deviceId, "UTF-8")
        val encodedKey = URLEncoder.encode(deviceKey, "UTF-8")
        val response = GoldApiClient.request(
            method = "GET",
            url = "https://api.tv-service.example/v1/devices/status.php?device_id=$encodedId&device_key=$encodedKey"
        )
        // A missing "ok" flag counts as failure.
        if (!response.optBoolean("ok", false)) {
            return@runCatching DeviceActivationStatus.Error(response.optString("error", "Status failed"))
        }
        // A missing "activated" flag means Waiting, not an error.
        if (!response.optBoolean("activated", false)) {
            return@runCatching DeviceActivationStatus.Waiting
        }
        // "playlists" is read only when "sources" is absent.
        val sourcesArray = response.optJSONArray("sources") ?: response.optJSONArray("playlists")
        val profiles = buildList {
            if (sourcesArray != null) {
                for (index in 0 until sourcesArray.length()) {
                    val item = sourcesArray.optJSONObject(index) ?: continue
                    val source = parseSource(response, item)
                    if (!source.isConfigured) continue
                    // Default names follow the array index, so skipped entries leave gaps: if
                    // entry 0 is dropped, entry 1 is still "Gold Pro". Index 3 gives "Gold 4".
                    val name = item.optString("name").ifBlank {
                        when (index) {
                            0 -> "Gold"
                            1 -> "Gold Pro"
                            2 -> "Gold VIP"
                            else -> "Gold ${index + 1}"
                        }
                    }
                    add(PlaylistProfile(name, source))
                }
            }
        }
        // A top-level "source" wins over the profiles. If it is incomplete, the result is an Error
        // even when profiles are usable.
        val source = response.optJSONObject("source")?.let { parseSource(response, it) }
            ?: profiles.firstOrNull()?.source
            ?: return@runCatching DeviceActivationStatus.Error("Activated device has no source")
        val refresh = GoldApiClient.parseContentRefresh(response.optJSONObject("content_refresh"))
        if (!source.isConfigured) {
            return@runCatching DeviceActivationStatus.Error("Source configuration is incomplete")
        }
        val maintenance = GoldApiClient.parseMaintenance(response.optJSONObject("maintenance"))
        DeviceActivationStatus.Activated(
            source = source,
            profiles = profiles.ifEmpty { listOf(PlaylistProfile("Gold", source)) },
            contentRefresh = refresh,
            maintenance = maintenance
        )
    }.getOrElse { DeviceActivationStatus.Error(it.message ?: "Connection failed") }
}

private fun parseSource(response: JSONObject, src: JSONObject): SourceConfig {
    // Type matching ignores case, and unknown types become NONE.
    val type = when (src.optString("type").lowercase(Locale.ROOT)) {
        "xtream" -> SourceType.XTREAM
        "m3u" -> SourceType.M3U
        else -> SourceType.NONE
    }
    val sourceUrl = src.optString("url")
    val domain = src.optString("base_url")
    val username = src.optString("username")
    val password = src.optString("password")
    // Expiry falls back from the source to the subscription, then to the top-level response
    val expiresAt = src.optLong("expires_at", 0L).takeIf { it > 0L }
        ?: response.optJSONObject("subscription")?.optLong("expires_at", 0L)?.takeIf { it > 0L }
        ?: response.optLong("expires_at", 0L).takeIf { it > 0L }
    return SourceConfig(
        type = type,
        url = sourceUrl,
        baseUrl = domain,
        username = username,
        password = password,
        expiresAt = expiresAt
    )
}
