package com.branetia.player.ui.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SourceSyncManager {
    suspend fun performSync(
        source: SourceConfig,
        context: Context,
        requestedScope: ContentRefreshScope,
        publishToMemory: Boolean,
        onProgress: (suspend (SyncProgress) -> Unit)?
    ): SyncSummary {
        // Every later step compares against this token, so switching source mid-sync makes the run
        // throw instead of publishing stale data.
        val sourceToken = SourceSession.capture(source)
        // Read before anything is written, so the publish path below depends on whether a cache
        // existed when the sync began.
        val hadSnapshotCacheAtStart = ContentRepository.hasSnapshotCacheFile(context)
        report(onProgress, sourceToken, 2, "Connecting to source")

        val sourceFingerprint = stableSourceFingerprint(source)
        // A full refresh replaces everything, so the old cache is not read.
        val existingCache = if (requestedScope.isAll) null else ContentRepository.readCacheAsync(context, sourceFingerprint)
        // A partial refresh needs a cache to merge into, so without one it becomes a full
        // download.
        val effectiveScope = if (requestedScope.isAll || existingCache != null) requestedScope else ContentRefreshScope.ALL

        val downloaded = withContext(Dispatchers.IO) {
            downloadSource(source, effectiveScope, onProgress, sourceToken)
        }
        // The download can run long, so the source is checked again before its result is used.
        requireCurrentSource(sourceToken)

        val result = if (effectiveScope.isAll || existingCache == null) {
            downloaded
        } else {
            // Validation runs before merging so a bad partial download never touches the cached
            // data.
            validateScopedRefresh(downloaded, existingCache, effectiveScope)
            mergeScopedRefresh(downloaded, existingCache, effectiveScope)
        }
        requireCurrentSource(sourceToken)

        val syncedAt = System.currentTimeMillis()
        report(onProgress, sourceToken, 97, "Validating library")
        validateBuildResult(result)

        // A first-time M3U library is published to memory right after
        // validation and its cache file is written in the background.
        // Otherwise the cache is saved first and then published.
        if (publishToMemory && source.type == SourceType.M3U && !hadSnapshotCacheAtStart) {
            report(onProgress, sourceToken, 98, "Opening library")
            val published = ContentRepository.replaceAsyncGuarded(
                categories = result.categories,
                items = result.items,
                updatedAtMs = syncedAt,
                shouldUse = { SourceSession.isCurrent(sourceToken) }
            )
            check(published && ContentRepository.hasRealContent()) { "Library was not published" }
            requireCurrentSource(sourceToken)
            report(onProgress, sourceToken, 100, "Ready")

            // The background save can outlive this call, so it keeps the application context
            // rather than the caller's.
            val persistenceContext = context.applicationContext
            backgroundScope.launch {
                try {
                    val cacheSaved = ContentRepository.saveCandidateCache(
                        context = persistenceContext,
                        categories = result.categories,
                        items = result.items,
                        updatedAtMs = syncedAt,
                        sourceFingerprint = result.summary.sourceFingerprint,
                        shouldPersist = { SourceSession.isCurrent(sourceToken) }
                    )
                    if (cacheSaved) {
                        // Taken just before the update so the write is rejected if settings
                        // changed in between.
                        val token = SourceSettingsStore.sourceMutationToken()
                        SourceSettingsStore.update(
                            persistenceContext,
                            expectedMutationToken = token,
                            guard = { SourceSession.isCurrent(sourceToken) }
                        ) { existing ->
                            if (existing?.fingerprint() == source.fingerprint()) {
                                existing.copy(
                                    serverName = result.summary.serverName.ifBlank { existing.serverName },
                                    categoryCount = result.summary.categoryCount,
                                    movieCount = result.summary.movieCount,
                                    seriesCount = result.summary.seriesCount,
                                    episodeCount = result.summary.episodeCount
                                )
                            } else {
                                existing
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // Keep the already visible in-memory library.
                }
            }

            // Returns while the cache save may still be running.
            return result.summary
        }

        report(onProgress, sourceToken, 98, "Saving library")
        val cacheSaved = ContentRepository.saveCandidateCache(
            context = context,
            categories = result.categories,
            items = result.items,
            updatedAtMs = syncedAt,
            sourceFingerprint = stableSourceFingerprint(source),
            shouldPersist = { SourceSession.isCurrent(sourceToken) }
        )
        check(cacheSaved) { "Unable to save library cache or source changed" }
        requireCurrentSource(sourceToken)
        // The library is on disk only; the in-memory library is left unchanged.
        if (!publishToMemory) {
            report(onProgress, sourceToken, 100, "Saved in background")
            return result.summary
        }

        report(onProgress, sourceToken, 99, "Publishing library")
        val published = ContentRepository.replaceAsyncGuarded(
            result.categories,
            result.items,
            syncedAt
        ) { SourceSession.isCurrent(sourceToken) }
        check(published && ContentRepository.hasRealContent()) { "Library was not published" }
        requireCurrentSource(sourceToken)
        report(onProgress, sourceToken, 100, "Ready")
        return result.summary
    }

    private fun requireCurrentSource(sourceToken: SourceSession.Token) {
        check(SourceSession.isCurrent(sourceToken)) { "Source changed while update was running" }
    }

    private suspend fun report(
        onProgress: (suspend (SyncProgress) -> Unit)?,
        sourceToken: SourceSession.Token,
        percent: Int,
        stage: String
    ) {
        // Every progress step also aborts a stale sync, even when there is no callback.
        requireCurrentSource(sourceToken)
        if (onProgress != null) {
            withContext(Dispatchers.Main.immediate) {
                // Out-of-range values are clamped, e.g. 120 becomes 100 and -3 becomes 0.
                onProgress(SyncProgress(percent.coerceIn(0, 100), stage))
            }
        }
    }
}
