/*
 * Holds two optional image URLs and a league string, each defaulting to null when not supplied.
 */
package com.branetia.player.ui.network

data class SportsTeamArtwork(
    val badgeUrl: String? = null,
    val bannerUrl: String? = null,
    val league: String? = null
)
