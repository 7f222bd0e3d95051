/*
 * Tells whether a profile is linked, with its id and device count.
 */
package com.branetia.player.ui.network

data class CloudProfileStatus(
    val linked: Boolean,
    val profileId: String = "",
    val deviceCount: Int = 0,
)
