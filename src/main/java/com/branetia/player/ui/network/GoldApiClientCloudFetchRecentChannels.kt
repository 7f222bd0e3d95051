package com.branetia.player.ui.network

import java.net.URLEncoder

internal suspend fun cloudFetchRecentChannels(
    deviceId: String,
    deviceKey: String,
    profileSlot: String,
    serviceGroup: String
): List<CloudRecentChannel>? {
    // Any thrown error, including a failed request, yields null, the same as an unlinked or not-ok
    // reply.
    return runCatching {
        val e1 = URLEncoder.encode(deviceId, "UTF-8")
        val e2 = URLEncoder.encode(deviceKey, "UTF-8")
        val e3 = URLEncoder.encode(profileSlot, "UTF-8")
        val e4 = URLEncoder.encode(serviceGroup, "UTF-8")
        val resp = GoldApiClient.request(
            "GET",
            "https://api.cloudsync.example/v1/cloud/preferences.php?device_id=$e1&device_key=$e2&profile_slot=$e3&service_group=$e4"
        )
        // Null means not ok or not linked; a missing array gives an empty list instead.
        if (!resp.optBoolean("ok", false) || !resp.optBoolean("linked", false)) return@runCatching null
        val arr = resp.optJSONArray("recent_channels") ?: return@runCatching emptyList()
        // Duplicates keep their first position, and the 40 cap applies after deduplication.
        buildList {
            for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue
                val mediaId = it.optString("media_id").trim()
                if (mediaId.isBlank()) continue
                add(CloudRecentChannel(mediaId, it.optString("title")))
            }
        }.distinctBy { it.mediaId }.take(40)
    }.getOrNull()
}
