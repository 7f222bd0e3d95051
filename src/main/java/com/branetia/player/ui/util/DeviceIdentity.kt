/*
 * Derives a device's identity from ANDROID_ID: a short display id and a 24-character key from
 * separate SHA-256 hashes, plus a recovery hash. deviceIdentity also reads any earlier key kept
 * encrypted in private preferences and reports it as previousKey if it differs. It then stores the
 * current key, encrypted, in its place. A separate boolean in the same preferences records
 * recovery binding and is only ever set to true here.
 */
package com.branetia.player.ui.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.branetia.player.ui.data.SecureValueStore
import java.security.MessageDigest

private const val DEVICE_PREF = "gold_device_identity"
private const val K_DEVICE_SECRET = "device_secret_v2"
private const val K_RECOVERY_BOUND = "recovery_bound_v1"

data class DeviceIdentity(
    val deviceId: String,
    val key: String,
    /** SHA-256 hex of the ANDROID_ID with a recovery prefix. */
    val recoveryProof: String,
    val identityProof: String,
    val previousKey: String = "",
    val newlyGenerated: Boolean = false
) {
    val displayKey: String
        get() = if (key.isBlank()) "UNAVAILABLE" else key.chunked(4).joinToString("-")

    val maskedDisplayKey: String
        get() {
            if (key.isBlank()) return "UNAVAILABLE"
            if (key.length <= 8) return "••••"
            return key.take(4) + "-••••-••••-" + key.takeLast(4)
        }
}

@SuppressLint("HardwareIds")
fun deviceIdentity(context: Context): DeviceIdentity {
    // When ANDROID_ID is null, a fixed fallback is hashed instead, so every such device gets the
    // same id, key and proofs.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "branetia"
    val sha = MessageDigest.getInstance("SHA-256")
        .digest(androidId.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02X".format(it) }
    // Uses the first eight uppercase hex digits of the hash; a hash starting 3FA9C01B gives
    // GA-3FA9-C01B.
    val deviceId = "GA-${sha.substring(0, 4)}-${sha.substring(4, 8)}"

    // The key is derived from ANDROID_ID; a different key found in storage is reported as previousKey.
    val stableKey = stableDeviceKey(androidId)
    val recoveryProof = MessageDigest.getInstance("SHA-256")
        .digest("branetia-recovery-v1|$androidId".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    val prefs = context.getSharedPreferences(DEVICE_PREF, Context.MODE_PRIVATE)
    // An empty entry or a failed decryption yields no previous key, and a stored key equal to the
    // current one is dropped too.
    val legacy = prefs.getString(K_DEVICE_SECRET, "").orEmpty()
        .takeIf { it.isNotBlank() }
        ?.let { SecureValueStore.revealResult(it).getOrNull() }
        .orEmpty()
        .takeIf { it.isNotBlank() && it != stableKey }

    // The current key overwrites the stored one on each call, so later calls read it back and
    // report no previousKey.
    SecureValueStore.protectResult(stableKey).getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?.let { prefs.edit().putString(K_DEVICE_SECRET, it).apply() }

    return DeviceIdentity(
        deviceId = deviceId,
        key = stableKey,
        recoveryProof = recoveryProof,
        identityProof = androidId,
        previousKey = legacy.orEmpty(),
        newlyGenerated = false
    )
}

@JvmName("deviceIdentityOf")
fun Context.deviceIdentity(): DeviceIdentity = deviceIdentity(this)

fun isDeviceRecoveryBound(context: Context): Boolean {
    return context.getSharedPreferences(DEVICE_PREF, Context.MODE_PRIVATE)
        .getBoolean(K_RECOVERY_BOUND, false)
}

fun markDeviceRecoveryBound(context: Context) {
    context.getSharedPreferences(DEVICE_PREF, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(K_RECOVERY_BOUND, true)
        .apply()
}

@SuppressLint("HardwareIds")
private fun stableDeviceKey(androidId: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("branetia-device-key-v3|$androidId|com.branetia.player".toByteArray(Charsets.UTF_8))
    // Eighteen bytes encode to exactly 24 Base64 characters with no padding, so displayKey splits
    // them into six groups of four.
    return Base64.encodeToString(digest.copyOfRange(0, 18), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
