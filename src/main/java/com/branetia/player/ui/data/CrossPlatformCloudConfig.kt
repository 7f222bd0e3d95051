/*
 * Holds a single enabled flag that defaults to false when omitted.
 */
package com.branetia.player.ui.data

data class CrossPlatformCloudConfig(val enabled: Boolean = false)
