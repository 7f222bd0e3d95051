package com.branetia.player.ui.network

import org.json.JSONArray
import org.json.JSONObject

fun cloudPushRecentChannels(
    deviceId: String,
    deviceKey: String,
    profileSlot: String,
    serviceGroup: String,
    updatedAtMs: Long,
    channels: List<CloudRecentChannel>
): Boolean {
    // Any thrown error, whether from the network or JSON, is turned into false. Callers never see
    // an exception.
    return try {
        val arr = JSONArray()
        // Duplicates are removed before the cap, keeping the first entry for each mediaId. Input
        // order therefore decides which duplicate survives and which 40 channels are sent.
        channels
            .distinctBy { it.mediaId }
            .take(40)
            .forEach { ch ->
                arr.put(
                    JSONObject().apply {
                        put("media_id", ch.mediaId)
                        put("title", ch.title)
                    }
                )
            }
        val body = GoldApiClient.formBody(
            "device_id" to deviceId,
            "device_key" to deviceKey,
            "profile_slot" to profileSlot,
            "service_group" to serviceGroup,
            "recent_channels" to arr.toString(),
            "recent_channels_updated_at_ms" to updatedAtMs.toString()
        )
        val res = GoldApiClient.request(
            "POST",
            "https://api.streaming-backend.example/v1/cloud/preferences.php",
            body,
            "application/x-www-form-urlencoded; charset=utf-8"
        )
        // A response without "ok" counts as failure.
        res.optBoolean("ok", false)
    } catch (_: Throwable) {
        false
    }
}
