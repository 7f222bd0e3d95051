package com.branetia.player.ui.data

/**
 * Manual playback-feedback payload.
 *
 * Metadata fields (`contentTitle` … `episodeTitle`) describe the reported item.
 * `createdAt` defaults to the current client time.
 */
data class PlaybackReport(
    val mediaId: String,
    val issue: String,
    val deviceId: String,
    val diagnostics: String,
    val contentType: String = "",
    val contentTitle: String = "",
    val seriesTitle: String = "",
    val season: Int? = null,
    val episode: Int? = null,
    val episodeTitle: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
