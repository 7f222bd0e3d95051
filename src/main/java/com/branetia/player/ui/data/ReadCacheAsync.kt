package com.branetia.player.ui.data

import android.content.Context

/**
 * Adds no locking of its own around the cache read.
 */
private suspend fun readCacheAsync(
    context: Context,
    expectedSourceFingerprint: String,
): ContentRepository.CacheData? = ContentRepository.readCacheUnlocked(context, expectedSourceFingerprint)
