package com.branetia.player.ui.network

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.registerDevice(
    deviceId: String,
    deviceKey: String,
    platform: String,
    appVersion: String,
    recoveryProof: String,
    previousDeviceKey: String,
    identityProof: String
): Result<Boolean> = runCatching {
    // Each key and value is form-encoded separately, so "&" or "=" inside a value cannot split a
    // field.
    val body = listOf(
        "device_id" to deviceId,
        "device_key" to deviceKey,
        "platform" to platform,
        "app_version" to appVersion,
        "recovery_proof" to recoveryProof,
        "previous_device_key" to previousDeviceKey,
        "identity_proof" to identityProof,
        "identity_version" to "3"
    ).joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
    val json = GoldApiClient.request(
        "POST",
        "https://api.mediabox.example/v1/devices/register.php",
        body,
        "application/x-www-form-urlencoded; charset=utf-8"
    )
    // A missing or false ok throws, and runCatching turns that into a failed Result.
    if (!json.optBoolean("ok", false)) {
        error(json.optString("error", "Registration failed"))
    }
    json.optBoolean("recovery_bound", false)
}
