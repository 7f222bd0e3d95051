/*
 * Carries a link code, its epoch-seconds expiry, profile id and device count.
 */
package com.branetia.player.ui.network

data class CloudLinkCode(
    val code: String,
    val expiresAtEpochSeconds: Long,
    val profileId: String = "",
    val deviceCount: Int = 1,
)
