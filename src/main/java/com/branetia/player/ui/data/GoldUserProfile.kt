/*
 * Immutable record of one user profile: id, slot, display name and avatar.
 */
package com.branetia.player.ui.data

data class GoldUserProfile(
    val id: String,
    val slot: Int,
    val name: String,
    val avatar: String,
)
