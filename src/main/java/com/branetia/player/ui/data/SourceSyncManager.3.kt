package com.branetia.player.ui.data

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SourceSyncManager {
    private val syncExecutionMutex = Mutex()
    /**
     * Guards only the flight map and is held briefly, unlike the execution mutex.
     */
    private val syncFlightMutex = Mutex()
    private val inFlightSyncs = linkedMapOf<String, CompletableDeferred<Result<SyncSummary>>>()

    /**
     * Runs a sync for [source], or joins one that is already running with the same
     * source signature, publish flag and scope. Only one sync executes at a time.
     */
    suspend fun sync(
        context: Context,
        source: SourceConfig,
        force: Boolean = false,
        publishToMemory: Boolean = true,
        refreshScope: ContentRefreshScope = ContentRefreshScope.ALL,
        onProgress: suspend (SyncProgress) -> Unit = {},
    ): Result<SyncSummary> {
        if (!source.isConfigured) {
            return Result.failure(IllegalArgumentException("Source is not configured"))
        }
        // An empty scope falls back to movies and series.
        val normalizedRefreshScope = if (refreshScope.isEmpty()) {
            ContentRefreshScope.MOVIES_SERIES
        } else {
            refreshScope
        }
        // The force flag is not in the key, so a forced call can join a non-forced sync.
        val flightKey = buildString {
            append(runtimeSourceSignature(source))
            append("|publish=")
            append(publishToMemory)
            append("|scope=")
            append(normalizedRefreshScope.live)
            append(':')
            append(normalizedRefreshScope.movies)
            append(':')
            append(normalizedRefreshScope.series)
        }
        var owner = false
        val flight = syncFlightMutex.withLock {
            val existing = inFlightSyncs[flightKey]
            // A completed entry is replaced, so a finished sync is never reused as a result.
            if (existing == null || existing.isCompleted) {
                owner = true
                val created = CompletableDeferred<Result<SyncSummary>>()
                inFlightSyncs[flightKey] = created
                created
            } else {
                existing
            }
        }
        // Another caller already runs this sync; share its result.
        if (!owner) return flight.await()

        return try {
            syncExecutionMutex.withLock {
                performSync(
                    context = context,
                    source = source,
                    force = force,
                    publishToMemory = publishToMemory,
                    refreshScope = normalizedRefreshScope,
                    onProgress = onProgress,
                )
            }.also { flight.complete(it) }
        } catch (e: CancellationException) {
            // Cancel the shared flight so joined callers stop waiting instead of hanging on a
            // result that never comes.
            flight.cancel(e)
            throw e
        } finally {
            syncFlightMutex.withLock {
                // Compare by identity: after this flight completes, a new caller may have stored a
                // fresh flight under the same key, and removing it would let a duplicate sync
                // start.
                if (inFlightSyncs[flightKey] === flight) {
                    inFlightSyncs.remove(flightKey)
                }
            }
        }
    }

}
