package com.branetia.player.ui.network

fun cloudUnlinkProfile(deviceId: String, deviceKey: String): Boolean {
    return try {
        val body = GoldApiClient.formBody(
            "device_id" to deviceId,
            "device_key" to deviceKey,
            "action" to "unlink"
        )
        val res = GoldApiClient.request(
            "POST",
            "https://api.streaming-backend.example/v1/cloud/profile.php",
            body,
            "application/x-www-form-urlencoded; charset=utf-8"
        )
        // Only an "ok" value of true counts as unlinked. Any exception also returns false.
        res.optBoolean("ok", false)
    } catch (_: Throwable) {
        false
    }
}
