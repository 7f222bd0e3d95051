package com.branetia.player.ui.network

import org.json.JSONArray

internal suspend fun cloudPushLiveOrder(
    deviceId: String,
    deviceKey: String,
    profileSlot: String,
    serviceGroup: String,
    updatedAtMs: Long,
    categoryNames: List<String>
): Boolean {
    // Any exception returns false, the same as a reply without ok=true.
    return runCatching {
        val order = JSONArray()
        // Duplicates keep their first position, and the 250 cap applies after that. The list is
        // sent as a JSON array string.
        categoryNames.distinct().take(250).forEach { order.put(it) }
        val body = GoldApiClient.formBody(
            "device_id" to deviceId,
            "device_key" to deviceKey,
            "profile_slot" to profileSlot,
            "service_group" to serviceGroup,
            "live_category_order" to order.toString(),
            "updated_at_ms" to updatedAtMs.toString()
        )
        val resp = GoldApiClient.request(
            method = "POST",
            urlString = "https://api.cloudsync.example/v1/cloud/preferences.php",
            body = body,
            contentType = "application/x-www-form-urlencoded; charset=utf-8"
        )
        resp.optBoolean("ok", false)
    }.getOrDefault(false)
}
