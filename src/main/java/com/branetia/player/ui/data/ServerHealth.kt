/*
 * Health levels for a server status; ServerStatusSnapshot defaults to UNKNOWN.
 */
package com.branetia.player.ui.data

enum class ServerHealth {
    OPERATIONAL,
    DEGRADED,
    MAINTENANCE,
    OUTAGE,
    UNKNOWN
}
