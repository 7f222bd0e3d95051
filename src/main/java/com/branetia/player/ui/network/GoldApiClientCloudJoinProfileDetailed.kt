package com.branetia.player.ui.network

import java.util.Locale

internal suspend fun cloudJoinProfileDetailed(
    deviceId: String,
    deviceKey: String,
    linkCode: String
): CloudJoinResult {
    // This never throws. Failures become an error result using the exception message if it is
    // non-blank, else the default text.
    return runCatching {
        val body = GoldApiClient.formBody(
            "device_id" to deviceId,
            "device_key" to deviceKey,
            "action" to "join",
            "code" to linkCode.trim().uppercase(Locale.ROOT)
        )
        val resp = GoldApiClient.request(
            method = "POST",
            urlString = "https://api.cloudsync.example/v1/cloud/profile.php",
            body = body,
            contentType = "application/x-www-form-urlencoded; charset=utf-8"
        )
        if (!resp.optBoolean("ok", false)) {
            CloudJoinResult(error = resp.optString("error", "Unable to link device"))
        } else {
            // A successful join reports at least one device.
            CloudJoinResult(
                status = CloudProfileStatus(
                    linked = true,
                    profileId = resp.optString("profile_id"),
                    deviceCount = resp.optInt("device_count", 1).coerceAtLeast(1)
                )
            )
        }
    }.getOrElse { throwable ->
        CloudJoinResult(error = throwable.message?.takeIf { it.isNotBlank() } ?: "Unable to link device")
    }
}
