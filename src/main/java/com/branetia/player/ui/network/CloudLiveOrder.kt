/*
 * Holds a list of category names for one profile slot and service group.
 */
package com.branetia.player.ui.network

data class CloudLiveOrder(
    val profileSlot: String,
    val serviceGroup: String,
    val categoryNames: List<String>,
    val updatedAtMs: Long,
)
