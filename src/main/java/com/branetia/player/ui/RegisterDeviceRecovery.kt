package com.branetia.player.ui

import android.content.Context
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.DeviceIdentity
import com.branetia.player.ui.util.markDeviceRecoveryBound

private suspend fun registerDeviceRecovery(
    formFactor: FormFactor,
    identity: DeviceIdentity,
    context: Context
) {
    // Only FormFactor.TV reports "android_tv"; every other form factor registers as "android".
    val platform = if (formFactor == FormFactor.TV) "android_tv" else "android"
    val registered = GoldApiClient.registerDevice(
        deviceId = identity.deviceId,
        key = identity.key,
        platform = platform,
        appVersion = "1.2.0-beta18.2.36-remote-maintenance-rc",
        recoveryProof = identity.recoveryProof,
        previousDeviceKey = identity.previousKey,
        identityProof = identity.identityProof
    ).getOrDefault(false)
    // A failed request counts as not registered.
    if (registered) {
        // Marked only when the server confirms registration. A false result or a failed request
        // leaves it unmarked.
        markDeviceRecoveryBound(context)
    }
}
