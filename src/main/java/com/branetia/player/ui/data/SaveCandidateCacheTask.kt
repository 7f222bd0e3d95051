package com.branetia.player.ui.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Persists a finished build's categories and items with the sync time and a fingerprint of the
 * source.
 */
private class SaveCandidateCacheTask(
    private val appContext: Context,
    private val result: SourceSyncManager.BuildResult,
    private val syncedAtMs: Long,
    private val source: SourceConfig,
    private val sourceToken: SourceSession.Token,
) {
    /**
     * The session check is a lambda, so it reflects the session when invoked rather than when
     * built.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The save is skipped once the captured source session is no longer current.
        ContentRepository.saveCandidateCache(
            appContext,
            result.categories,
            result.items,
            syncedAtMs,
            stableSourceFingerprint(source),
            { SourceSession.isCurrent(sourceToken) },
        )
    }
}
