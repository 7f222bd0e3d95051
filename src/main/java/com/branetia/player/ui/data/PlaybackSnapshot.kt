/*
 * Holds a playback position and duration with a timestamp; fraction gives progress clamped to
 * 0..1, and 0 when duration is zero or negative.
 */
package com.branetia.player.ui.data

data class PlaybackSnapshot(
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long = System.currentTimeMillis(),
    val parentSeriesId: String? = null,
) {
    val fraction: Float
        get() = if (durationMs > 0) {
            (positionMs.toDouble() / durationMs.toDouble()).toFloat().coerceIn(0f, 1f)
        } else {
            0f
        }
}
