/*
 * Stores a resume point keyed by contentKey: position and duration in milliseconds, plus optional
 * year, season and episode.
 */
package com.branetia.player.ui.network

data class CloudResumeEntry(
    val contentKey: String,
    val kind: String,
    val title: String,
    val seriesTitle: String = "",
    val year: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val mediaId: String = "",
    val parentMediaId: String = "",
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
)
