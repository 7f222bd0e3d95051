/*
 * Represents activation as three closed outcomes (waiting, activated with configuration, or failed
 * with a message), so `when` checks over it can be exhaustive.
 */
package com.branetia.player.ui.network

import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.PlaylistProfile
import com.branetia.player.ui.data.SourceConfig

sealed class DeviceActivationStatus {
    data object Waiting : DeviceActivationStatus()
    /**
     * Only source is required; the other fields default to an empty list, a default-constructed
     * policy or null.
     */
    data class Activated(
        val source: SourceConfig,
        val profiles: List<PlaylistProfile> = emptyList(),
        val refreshPolicy: ContentRefreshConfig = ContentRefreshConfig(),
        val maintenance: DeviceMaintenanceCommand? = null
    ) : DeviceActivationStatus()
    data class Error(val message: String) : DeviceActivationStatus()
}
