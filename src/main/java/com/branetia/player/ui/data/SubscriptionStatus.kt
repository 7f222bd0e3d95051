package com.branetia.player.ui.data

/**
 * Subscription expiry summary. A null expiry means the configured
 * source does not expose a verifiable expiry date.
 */
data class SubscriptionStatus(
    val expiresAtEpochSeconds: Long?,
    val daysRemaining: Int?,
    val expired: Boolean,
    val source: String
)
