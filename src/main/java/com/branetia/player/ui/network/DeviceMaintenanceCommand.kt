/*
 * Pairs a maintenance action with a generation number; the request time defaults to zero.
 */
package com.branetia.player.ui.network

data class DeviceMaintenanceCommand(
    val action: DeviceMaintenanceAction,
    val generation: Long,
    val requestedAtEpochMs: Long = 0L
)
