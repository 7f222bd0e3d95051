/*
 * Holds one media item as an immutable value: its identity, category links, playback state, stream
 * URLs and descriptive metadata.
 */
package com.branetia.player.ui.data

/**
 * Only id, title, type and serverCategoryId must be given. Every other property has a default, so
 * a minimal item has empty text and collections, zero progress and time, false flags and null
 * numbers and URLs. Being a data class, it gets equals, hashCode and copy over all properties.
 */
data class MediaContent(
    val id: String,
    val title: String,
    val type: ContentType,
    val serverCategoryId: String,
    val goldCategoryIds: Set<String> = emptySet(),
    val subtitle: String = "",
    val progress: Float = 0f,
    val isFavorite: Boolean = false,
    val isRecentlyAdded: Boolean = false,
    val streamUrls: List<String> = emptyList(),
    val season: Int? = null,
    val episode: Int? = null,
    val overview: String = "",
    val rating: Double? = null,
    val ratingSource: String = "",
    val ageRating: String = "",
    val genres: List<String> = emptyList(),
    val year: Int? = null,
    val durationMinutes: Int? = null,
    val trailerUrl: String? = null,
    val cast: List<CastMember> = emptyList(),
    val seasonCount: Int? = null,
    val episodeCount: Int? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val addedAtEpochSeconds: Long = 0L
)
