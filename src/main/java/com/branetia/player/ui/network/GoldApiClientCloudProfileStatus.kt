package com.branetia.player.ui.network

import java.net.URLEncoder

internal suspend fun cloudProfileStatus(deviceId: String, deviceKey: String): CloudProfileStatus? {
    // Null means the request failed or the reply was not ok. A linked=false result is still
    // returned.
    return runCatching {
        val e1 = URLEncoder.encode(deviceId, "UTF-8")
        val e2 = URLEncoder.encode(deviceKey, "UTF-8")
        val resp = GoldApiClient.request(
            "GET",
            "https://api.cloudsync.example/v1/cloud/profile.php?device_id=$e1&device_key=$e2"
        )
        if (!resp.optBoolean("ok", false)) return@runCatching null
        // Negative device counts are clamped to 0.
        CloudProfileStatus(
            linked = resp.optBoolean("linked", false),
            profileId = resp.optString("profile_id"),
            deviceCount = resp.optInt("device_count", 0).coerceAtLeast(0)
        )
    }.getOrNull()
}
