/*
 * Holds descriptive media details such as artwork, rating, genres and cast; every field has a
 * default, so any subset can be given, with missing values null or empty.
 */
package com.branetia.player.ui.network

import com.branetia.player.ui.data.CastMember

data class ExternalMediaMetadata(
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val overview: String = "",
    val rating: Double? = null,
    val year: Int? = null,
    val genres: List<String> = emptyList(),
    val cast: List<CastMember> = emptyList()
)
