package com.branetia.player.ui.network

import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object GoldApiClient {
    suspend fun acknowledgeMaintenance(deviceId: String, deviceKey: String, command: DeviceMaintenanceCommand): Boolean = withContext(Dispatchers.IO) {
        // Any thrown error, such as a network or JSON failure, reports false, the same as
        // ok=false.
        runCatching {
            // Locale.ROOT keeps the lowercase action name the same on every device locale.
            val form = listOf(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "generation" to command.generation.toString(),
                "action" to command.action.name.lowercase(Locale.ROOT)
            ).joinToString("&") { (key, value) -> "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}" }
            request(
                method = "POST",
                urlString = "https://api.streamhub.example/v1/devices/maintenance/ack.php",
                body = form,
                contentType = "application/x-www-form-urlencoded; charset=utf-8"
            ).optBoolean("ok", false)
        }.getOrDefault(false)
    }

    suspend fun cloudCreateLinkCode(deviceId: String, deviceKey: String): CloudLinkCode? = withContext(Dispatchers.IO) {
        runCatching {
            val body = formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "action" to "create_code"
            )
            val data = request(
                method = "POST",
                urlString = "https://api.streamhub.example/v1/cloud/profile.php",
                body = body,
                contentType = "application/x-www-form-urlencoded; charset=utf-8"
            )
            if (!data.optBoolean("ok", false)) return@runCatching null
            // deviceCount is never below 1. A missing expires_at gives 0.
            CloudLinkCode(
                code = data.optString("code"),
                expiresAt = data.optLong("expires_at", 0L),
                profileId = data.optString("profile_id"),
                deviceCount = data.optInt("device_count", 1).coerceAtLeast(1)
            )
        }.getOrNull()
    }

    suspend fun cloudFetchContentState(deviceId: String, deviceKey: String, contentKey: String?, seriesPrefix: String?): CloudResumeEntry? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            // contentKey wins over seriesPrefix when both are set. If both are blank, null is
            // returned before any request is made.
            val query = when {
                !contentKey.isNullOrBlank() -> "content_key=${URLEncoder.encode(contentKey, "UTF-8")}"
                !seriesPrefix.isNullOrBlank() -> "series_prefix=${URLEncoder.encode(seriesPrefix, "UTF-8")}"
                else -> return@runCatching null
            }
            val data = request(
                method = "GET",
                urlString = "https://api.streamhub.example/v1/cloud/state.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&$query&limit=1"
            )
            if (!data.optBoolean("ok", false)) return@runCatching null
            // Only the first item is read, which matches limit=1 in the query.
            val row = data.optJSONArray("items")?.optJSONObject(0) ?: return@runCatching null
            // A negative duration becomes 0 and is rejected below. Duration also caps positionMs,
            // so position 90000 with duration 60000 is stored as 60000.
            val duration = row.optLong("duration_ms", 0L).coerceAtLeast(0L)
            val remoteKey = row.optString("content_key").trim()
            val kind = row.optString("kind").trim().lowercase(Locale.ROOT)
            // Rows with no usable duration, a blank key, or a kind other than movie or episode
            // yield null rather than a partial entry.
            if (duration <= 0L || remoteKey.isBlank() || kind !in setOf("movie", "episode")) return@runCatching null
            CloudResumeEntry(
                contentKey = remoteKey,
                kind = kind,
                title = row.optString("title"),
                seriesTitle = row.optString("series_title"),
                year = row.optInt("year", 0).takeIf { it > 0 },
                season = row.optInt("season", -1).takeIf { it >= 0 },
                episode = row.optInt("episode", -1).takeIf { it >= 0 },
                streamId = row.optString("media_id"),
                seriesStreamId = row.optString("parent_media_id"),
                positionMs = row.optLong("position_ms", 0L).coerceIn(0L, duration),
                durationMs = duration,
                savedAtMs = row.optLong("updated_at_ms", 0L).coerceAtLeast(0L)
            )
        }.getOrNull()
    }

    suspend fun cloudFetchLiveOrder(deviceId: String, deviceKey: String, profileSlot: String, serviceGroup: String): CloudLiveOrder? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val data = request(
                method = "GET",
                urlString = "https://api.streamhub.example/v1/cloud/preferences.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&profile_slot=${URLEncoder.encode(profileSlot, "UTF-8")}&service_group=${URLEncoder.encode(serviceGroup, "UTF-8")}"
            )
            // Both flags must be true. An unlinked device gets null, the same as a failed call.
            if (!data.optBoolean("ok", false) || !data.optBoolean("linked", false)) return@runCatching null
            // Values are trimmed and blanks dropped. distinct keeps the first occurrence, so
            // ["a"," b","a",""] becomes ["a","b"]. A missing array gives an empty order.
            val categories = data.optJSONArray("live_category_order")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val value = array.optString(index).trim()
                        if (value.isNotBlank()) add(value)
                    }
                }
            }.orEmpty().distinct()
            // Blank slot or group echoes fall back to the values that were requested.
            CloudLiveOrder(
                profileSlot = data.optString("profile_slot").ifBlank { profileSlot },
                serviceGroup = data.optString("service_group").ifBlank { serviceGroup },
                liveCategoryOrder = categories,
                updatedAtMs = data.optLong("updated_at_ms", 0L).coerceAtLeast(0L)
            )
        }.getOrNull()
    }

}
