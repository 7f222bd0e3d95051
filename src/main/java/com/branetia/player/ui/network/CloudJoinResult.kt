/*
 * Holds a join outcome: an optional profile status plus error text.
 */
package com.branetia.player.ui.network

data class CloudJoinResult(
    val status: CloudProfileStatus? = null,
    val error: String = "",
)
