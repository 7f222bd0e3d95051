/*
 * Holds the current RuntimeTuning in a volatile field, so every thread sees the instance most
 * recently set by apply, and the getters read from it. Until apply is called, the getters return
 * RuntimeTuning's default values, which are not clamped.
 */
package com.branetia.player.ui.data

object RemoteRuntimeSettings {

    @Volatile
    private var tuning = RuntimeTuning()

    // Clamps every remote value into its allowed range before storing it.
    fun apply(value: RuntimeTuning) {
        tuning = RuntimeTuning(
            recentlyAddedCount = value.recentlyAddedCount.coerceIn(10, 80),
            apiTimeoutSeconds = value.apiTimeoutSeconds.coerceIn(4, 30),
            apiRetryCount = value.apiRetryCount.coerceIn(1, 4),
            artworkCacheMb = value.artworkCacheMb.coerceIn(64, 1024),
        )
    }

    fun getRecentlyAddedCount(): Int = tuning.recentlyAddedCount

    /**
     * Converts clamped seconds to milliseconds, so a remote value of 60 becomes 30 and then 30000.
     */
    val apiTimeoutMs: Int get() = tuning.apiTimeoutSeconds * 1000

    val apiRetryCount: Int get() = tuning.apiRetryCount

    fun getArtworkCacheMb(): Int = tuning.artworkCacheMb
}
