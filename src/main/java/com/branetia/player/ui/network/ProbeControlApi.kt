package com.branetia.player.ui.network

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.probeControlApi(deviceId: String, deviceKey: String): ControlApiProbe {
    val start = System.nanoTime()
    val result = runCatching { GoldApiClient.deviceStatus(deviceId, deviceKey) }
    // Latency covers failed calls too. Nanoseconds truncate to whole milliseconds, so 2_500_000 ns
    // reports 2, and a negative delta is clamped to 0.
    val latency = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(0L)
    return result.fold(
        onSuccess = { status ->
            ControlApiProbe(
                true,
                latency,
                when (status) {
                    DeviceActivationStatus.Waiting -> "Reachable • device waiting/deactivated"
                    is DeviceActivationStatus.Activated -> "Reachable • device active"
                    is DeviceActivationStatus.Error -> "Reachable • API returned error"
                    else -> "Reachable"
                }
            )
        },
        onFailure = { error ->
            ControlApiProbe(
                false,
                latency,
                error.message ?: "Unreachable"
            )
        }
    )
}
