/*
 * Holds one cast entry: a name, a role defaulting to blank and an optional photo URL.
 */
package com.branetia.player.ui.data

data class CastMember(val name: String, val role: String = "", val photoUrl: String? = null)
