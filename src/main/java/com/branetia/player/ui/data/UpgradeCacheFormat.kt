package com.branetia.player.ui.data

import android.content.Context

/** Rewrite the snapshot cache in the current format. */
internal fun ContentRepository.upgradeCacheFormat(
    context: Context,
    cache: CacheData,
    expectedSourceFingerprint: String,
): Boolean =
    writeSnapshotCache(
        context,
        cache.categories,
        cache.content,
        cache.syncedAtMs,
        expectedSourceFingerprint,
    )
