/*
 * Immutable server status value that defaults to UNKNOWN health, a generic title, an empty message
 * and timestamp 0.
 */
package com.branetia.player.ui.data

data class ServerStatusSnapshot(
    val health: ServerHealth = ServerHealth.UNKNOWN,
    val title: String = "Server Status",
    val message: String = "",
    val updatedAtEpochMs: Long = 0
)
