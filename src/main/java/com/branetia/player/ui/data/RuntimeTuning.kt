/*
 * Groups four defaulted integer runtime limits: list size, timeout, retries and cache size.
 */
package com.branetia.player.ui.data

data class RuntimeTuning(
    val recentlyAddedCount: Int = 40,
    val apiTimeoutSeconds: Int = 9,
    val apiRetryCount: Int = 1,
    val artworkCacheMb: Int = 250
)
