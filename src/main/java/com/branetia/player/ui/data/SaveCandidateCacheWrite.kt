package com.branetia.player.ui.data

import android.content.Context

private class SaveCandidateCacheWrite(
    private val context: Context,
    private val categories: List<ContentCategory>,
    private val content: List<MediaContent>,
    private val syncedAtMs: Long,
    private val sourceFingerprint: String
) {
    /**
     * Passes all five values through unchanged; the Boolean is whatever writeSnapshotCache
     * returns.
     */
    operator fun invoke(): Boolean =
        ContentRepository.writeSnapshotCache(context, categories, content, syncedAtMs, sourceFingerprint)
}
