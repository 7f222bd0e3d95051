/*
 * Lists the maintenance actions a command can name, plus UNKNOWN.
 */
package com.branetia.player.ui.network

enum class DeviceMaintenanceAction {
    REFRESH_CONTENT,
    CLEAR_CACHE,
    RESET_LIBRARY,
    FORCE_RESYNC,
    FULL_RESET,
    UNKNOWN
}
