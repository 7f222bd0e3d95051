/*
 * Downloads a media source's catalog, either an Xtream-style JSON API or an M3U playlist, turns it
 * into categories and media items, and saves and publishes it through ContentRepository; it also
 * enriches single items with provider detail and external metadata on demand. A sync goes sync,
 * performSync, downloadAndPublish, SyncDownloadedTask, then syncXtream or syncM3u, which stream
 * rows through the HTTP helpers into a BuildResult that is validated, merged with the cache for
 * scoped refreshes, then saved and published. Shared state is a flight map that lets identical
 * concurrent syncs share one run, an execution mutex that runs syncs one at a time,
 * detailPublishMutex for read-merge-publish of single items, and externalFieldAuthority, which
 * records the fields that already hold external values so provider merges keep them. Each async
 * path captures a SourceSession token at its start and checks it again before writing, so results
 * that belong to a replaced source are dropped.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.deviceIdentity
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns source syncing and fetching full movie/series details on demand.
 */
object SourceSyncManager {
    /**
     * Returns the summary on success and throws on any failure, including a source change seen at
     * any checkpoint; performSync turns that exception into a failed Result. The order is fixed:
     * capture the token, choose the scope, download, merge or keep the download, validate, then
     * either publish first (a first M3U library) or save first and publish after.
     */
    suspend fun downloadAndPublish(
        source: SourceConfig,
        context: Context,
        requestedScope: ContentRefreshScope,
        publishToMemory: Boolean,
        onProgress: (suspend (SyncProgress) -> Unit)?
    ): SyncSummary {
        // Every later requireCurrentSource and isCurrent check compares against this token, so it
        // has to be captured before any suspension point.
        val sourceToken = SourceSession.capture(source)
        // Read before the download because this run may write the cache file itself; only the
        // state at the start decides whether the fast M3U publish path applies.
        val hadSnapshotCacheAtStart = ContentRepository.hasSnapshotCacheFile(context)
        report(onProgress, sourceToken, 2, "Connecting to source")

        val sourceFingerprint = source.stableSourceFingerprint()
        // A scoped refresh needs the previous cache to supply the content types it does not
        // download; a full refresh never reads it.
        val existingCache = if (requestedScope.isAll) null else ContentRepository.readCacheAsync(context, sourceFingerprint)
        // With no cache for this fingerprint a scoped request is widened to ALL, since nothing
        // could fill the types left out. Example: a movies-only request with no cache downloads
        // live, movies and series.
        val effectiveScope = if (requestedScope.isAll || existingCache != null) requestedScope else ContentRefreshScope.ALL

        // The download runs on the IO dispatcher; progress still reaches the callback on Main
        // through report.
        val downloaded = withContext(Dispatchers.IO) {
            SyncDownloadedTask(source, effectiveScope, onProgress, sourceToken)(this)
        }
        // Checked right after the download so a source switched while downloading throws before
        // anything is merged with the cache of the new source.
        requireCurrentSource(sourceToken)

        // The merge branch runs only for a scoped refresh that has a cache; validateScopedRefresh
        // throws first when a refreshed type that had items came back empty, so the old catalog
        // stays in place.
        val result = if (effectiveScope.isAll || existingCache == null) {
            downloaded
        } else {
            validateScopedRefresh(downloaded, existingCache, effectiveScope)
            mergeScopedRefresh(downloaded, existingCache, effectiveScope)
        }
        requireCurrentSource(sourceToken)

        // One timestamp is used for both the cache save and the memory publish, so the two stay in
        // step.
        val syncedAt = System.currentTimeMillis()
        report(onProgress, sourceToken, 97, "Validating library")
        // Throws when the result is empty or holds no usable entry; nothing has been saved or
        // published yet at this point.
        validateBuildResult(result)

        // A first-time M3U library is published to memory right after
        // validation and its cache file is written in the background.
        // Otherwise the cache is saved first and then published.
        if (publishToMemory && source.type == SourceType.M3U && !hadSnapshotCacheAtStart) {
            report(onProgress, sourceToken, 98, "Opening library")
            val published = ContentRepository.replaceAsyncGuarded(
                categories = result.categories,
                content = result.items,
                syncedAtMs = syncedAt,
                isStillCurrent = { SourceSession.isCurrent(sourceToken) }
            )
            // Fails when the guarded replace refused, for example because the source changed, or
            // when the repository still has no real content after it.
            check(published && ContentRepository.hasRealContent()) { "Library was not published" }
            requireCurrentSource(sourceToken)
            report(onProgress, sourceToken, 100, "Ready")

            // The background save keeps only the application context, which outlives the caller's
            // context.
            val persistenceContext = context.applicationContext
            // This launch is not awaited, so the method returns while the cache write may still
            // run; backgroundScope uses a SupervisorJob, so a failed save does not cancel other
            // background work.
            backgroundScope.launch {
                try {
                    SaveCandidateCacheTask(persistenceContext, result, syncedAt, source, sourceToken)(this)
                } catch (_: Throwable) {
                    // Keep the already visible in-memory library.
                }
            }

            // The summary is returned without waiting for the save launched above.
            return result.summary
        }

        report(onProgress, sourceToken, 98, "Saving library")
        // On this path the cache is written before memory is touched; saveCandidateCache gets the
        // token check as a lambda so it can refuse a write for a replaced source.
        val cacheSaved = ContentRepository.saveCandidateCache(
            context = context,
            categories = result.categories,
            content = result.items,
            syncedAtMs = syncedAt,
            sourceFingerprint = source.stableSourceFingerprint(),
            isStillCurrent = { SourceSession.isCurrent(sourceToken) }
        )
        // A false result ends the sync with an IllegalStateException, so the in-memory library is
        // never replaced by content that was not saved.
        check(cacheSaved) { "Unable to save library cache or source changed" }
        requireCurrentSource(sourceToken)
        // Callers that ask only for a background save get the saved cache and a 100% report, and
        // the in-memory library stays as it was.
        if (!publishToMemory) {
            report(onProgress, sourceToken, 100, "Saved in background")
            return result.summary
        }

        report(onProgress, sourceToken, 99, "Publishing library")
        // The same guarded replace as the first-time M3U path, with the token check passed as a
        // trailing lambda.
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

    /**
     * Throws IllegalStateException through check, which ends the current sync or refresh with that
     * message.
     */
    private fun requireCurrentSource(sourceToken: SourceSession.Token) {
        check(SourceSession.isCurrent(sourceToken)) { "Source changed while update was running" }
    }

    /**
     * Checks the token before anything else, even when no callback was given, so each progress
     * step also stops work for a replaced source. The percent is clamped to 0..100, and the
     * callback runs on Main.immediate, which skips a dispatch when the caller is already on the
     * main thread.
     */
    private suspend fun report(
        onProgress: (suspend (SyncProgress) -> Unit)?,
        sourceToken: SourceSession.Token,
        percent: Int,
        stage: String
    ) {
        requireCurrentSource(sourceToken)
        if (onProgress != null) {
            withContext(Dispatchers.Main.immediate) {
                onProgress(SyncProgress(percent.coerceIn(0, 100), stage))
            }
        }
    }

    /** Одне виконання синку на процес. */
    private val syncExecutionMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Захищає реєстр inFlightSyncs.
     * Guards only the flight map and is held briefly, unlike the execution mutex.
     */
    private val syncFlightMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Поточні синки за ключем: одночасні викликачі підписуються на той самий
     * Deferred замість запуску ще одного синку.
     */
    private val inFlightSyncs = mutableMapOf<String, CompletableDeferred<Result<SyncSummary>>>()

    /** Фоновий скоуп на IO; збій однієї задачі не скасовує інші. */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by "fingerprint|seriesMediaId"; a job removes its own entry when it completes.
     */
    private val seriesRefreshJobs = ConcurrentHashMap<String, Job>()

    /**
     * Серіалізує публікацію деталей.
     * Serialises read-merge-publish so concurrent refreshes of the same item cannot overwrite each
     * other.
     */
    private val detailPublishMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * One digest per thread, because MessageDigest keeps internal state; digest() resets it after
     * each call, so a reused instance starts clean.
     */
    private val sha256Digest = ThreadLocal.withInitial {
        MessageDigest.getInstance("SHA-256")
    }

    /**
     * Lookup table mapping a 4-bit value to its lowercase hex character.
     */
    private val hexChars = "0123456789abcdef".toCharArray()

    /**
     * Keyed by externalAuthorityKey; flags are only ever OR-merged in, so a field that once had an
     * external value stays marked.
     */
    private val externalFieldAuthority = ConcurrentHashMap<String, ExternalFieldAuthority>()

    /** Мова метаданих: арабська для арабського UI, інакше англійська. */
    private fun metadataLanguage(context: Context): String =
        if (AppSettingsStore.isArabicUi(context)) "ar" else "en"

    /** Ключ авторитету зовнішньої мови на шар джерела (не змішувати джерела). */
    private fun externalAuthorityKey(mediaId: String, languageCode: String): String =
        "${SourceScope.current()}::$languageCode::$mediaId"

    /**
     * Returns a copy with all flags false for an unseen key, which lets provider merges write
     * every field.
     */
    private fun externalAuthority(mediaId: String, languageCode: String): ExternalFieldAuthority =
        externalFieldAuthority[externalAuthorityKey(mediaId, languageCode)]
            ?: ExternalFieldAuthority()

    /** Позначає, які поля вже мають непорожнє зовнішнє значення (sticky per (mediaId, lang)). */
    private fun markExternalAuthority(
        mediaId: String,
        languageCode: String,
        overview: String,
        cast: List<CastMember>,
        genres: List<String>,
        year: Int?,
        backdropUrl: String?
    ) {
        // Built from the incoming values: a blank overview, an empty list, a null year or a blank
        // backdrop does not mark its field.
        val key = externalAuthorityKey(mediaId, languageCode)
        val incoming = ExternalFieldAuthority(
            overview = overview.isNotBlank(),
            cast = cast.isNotEmpty(),
            genres = genres.isNotEmpty(),
            year = year != null,
            backdrop = !backdropUrl.isNullOrBlank()
        )
        // The lock makes the read-merge-write one step; the concurrent map alone would not stop
        // two callers from losing each other's flags. Example: prior overview=true, cast=false,
        // incoming overview=false, cast=true gives both true.
        synchronized(externalFieldAuthority) {
            val prior = externalFieldAuthority[key] ?: ExternalFieldAuthority()
            externalFieldAuthority[key] = ExternalFieldAuthority(
                overview = prior.overview || incoming.overview,
                cast = prior.cast || incoming.cast,
                genres = prior.genres || incoming.genres,
                year = prior.year || incoming.year,
                backdrop = prior.backdrop || incoming.backdrop
            )
        }
    }

    /**
     * Works like runCatching but rethrows CancellationException, which the coroutine library uses
     * for cancellation, so cancelling the caller still stops the work instead of turning into a
     * failed Result.
     */
    private suspend fun <T> runCatchingCancellable(
        block: suspend () -> T
    ): Result<T> {
        return try {
            Result.success(block())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (thrown: Throwable) {
            Result.failure(thrown)
        }
    }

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
        // An unconfigured source fails at once without touching the flight map or the mutexes.
        if (!source.isConfigured) {
            return Result.failure(IllegalArgumentException("Source is not configured"))
        }
        // An empty scope falls back to movies and series.
        val normalizedRefreshScope = if (refreshScope.isEmpty) {
            ContentRefreshScope.MOVIES_SERIES
        } else {
            refreshScope
        }
        // Two callers share a run only when signature, publish flag and all three scope flags
        // match. Example: a publishing movies-and-series sync ends in
        // "|publish=true|scope=false:true:true".
        val flightKey = buildString {
            append(source.runtimeSourceSignature())
            append("|publish=")
            append(publishToMemory)
            append("|scope=")
            append(normalizedRefreshScope.live)
            append(':')
            append(normalizedRefreshScope.movies)
            append(':')
            append(normalizedRefreshScope.series)
        }
        // Set inside the lock, so exactly one caller per new flight becomes the owner that runs
        // the sync.
        var owner = false
        val flight = syncFlightMutex.withLock {
            val existing = inFlightSyncs[flightKey]
            // A completed deferred still in the map is replaced, so a new call after a finished
            // sync starts a fresh run rather than reusing the old result.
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

        // The owner queues on the execution mutex, so syncs with different keys still run one
        // after another. The shared deferred is completed with the Result, so joiners get the same
        // success or failure; on cancellation it is cancelled, so the joiners' await throws
        // CancellationException too.
        return try {
            syncExecutionMutex.withLock {
                performSync(
                    context = context,
                    source = source,
                    force = force,
                    publishToMemory = publishToMemory,
                    requestedScope = normalizedRefreshScope,
                    onProgress = onProgress,
                )
            }.also { flight.complete(it) }
        } catch (e: CancellationException) {
            flight.cancel(e)
            throw e
        } finally {
            // Removes the entry only when it is still this flight: after complete, another caller
            // may already have registered a new flight under the same key, and that one must stay.
            syncFlightMutex.withLock {
                if (inFlightSyncs[flightKey] === flight) {
                    inFlightSyncs.remove(flightKey)
                }
            }
        }
    }


    /** Runs one sync of [source]; failures are returned as a failed [Result]. */
    private suspend fun performSync(
        context: Context,
        source: SourceConfig,
        force: Boolean,
        onProgress: suspend (SyncProgress) -> Unit,
        publishToMemory: Boolean,
        requestedScope: ContentRefreshScope
    ): Result<SyncSummary> = runCatchingCancellable {
        // Any exception other than cancellation from the download, merge, save or publish comes
        // back as a failed Result.
        downloadAndPublish(source, context, requestedScope, publishToMemory, onProgress)
    }

    /**
     * Fetches the full movie/series detail and merges it into the persisted item.
     * Returns null when the id is unknown, and the item unchanged when the source
     * is not Xtream.
     */
    suspend fun refreshDetails(context: Context, mediaId: String): MediaContent? {
        // Returns null for an id the repository does not know; otherwise the item, merged with
        // provider details where those are available.
        val item = ContentRepository.find(mediaId) ?: return null
        val source = ActivationStore.source(context)
        val sourceToken = SourceSession.capture(source)
        val languageCode = metadataLanguage(context)
        // Movies with cached provider details are merged from the cache
        // without a provider request.
        if (item.type == ContentType.MOVIE) {
            // A movie with a cached provider detail entry is merged from disk and returned without
            // any network request.
            val cached = withContext(Dispatchers.IO) { ReadProviderDetailsCacheTask(context, mediaId).execute() }
            if (cached != null && SourceSession.isCurrent(sourceToken)) {
                // Checks the token again under the lock and re-reads the item, because another
                // refresh may have published a newer version while this one waited.
                return detailPublishMutex.withLock {
                    if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
                    val current = ContentRepository.find(mediaId) ?: item
                    // Passing the authority keeps fields already filled by external metadata from
                    // being overwritten by provider values.
                    val merged = mergeProviderMovieMetadata(
                        base = current,
                        cached = cached,
                        authority = externalAuthority(mediaId, languageCode)
                    )
                    ContentRepository.updateItemAsync(merged) { SourceSession.isCurrent(sourceToken) }
                    merged
                }
            }
        }
        // A non-Xtream source returns the item unchanged, series included.
        val xtream = effectiveXtream(source) ?: return item
        // Network failures from the provider request are not caught here; they reach the caller,
        // and refreshPreferredMetadata catches them.
        val detailed = withContext(Dispatchers.IO) { FetchProviderDetailsTask(xtream, mediaId, item).execute() }
        // After a source change the repository's current item is returned, which may be null if it
        // no longer exists there.
        if (!SourceSession.isCurrent(sourceToken)) return ContentRepository.find(mediaId)
        if (detailed.type == ContentType.MOVIE) {
            // Only movie details are written to the provider cache; a series detail result is
            // merged but not cached.
            withContext(Dispatchers.IO) { SaveProviderDetailsCacheTask(context, detailed).execute() }
        }
        return detailPublishMutex.withLock {
            if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
            val current = ContentRepository.find(mediaId) ?: item
            val authority = externalAuthority(mediaId, languageCode)
            // The movie merge puts an existing Source rating on the item first; the series merge
            // puts the provider's Source rating first and also takes season and episode counts.
            val merged = if (detailed.type == ContentType.MOVIE) {
                mergeProviderMovieMetadata(base = current, cached = detailed, authority = authority)
            } else {
                mergeProviderSeriesMetadata(base = current, provider = detailed, authority = authority)
            }
            ContentRepository.updateItemAsync(merged) { SourceSession.isCurrent(sourceToken) }
            merged
        }
    }


    // Refreshes a media item's external metadata: merges the cached copy, checks whether artwork
    // needs repair, queries the metadata API and publishes the result under the shared publish mutex.
    suspend fun refreshExternalMetadata(context: Context, mediaId: String): MediaContent? {
        // Channels come back as they are; movies and series get external overview, rating, genres,
        // year, cast and backdrop, from cache or from the metadata client.
        val item = ContentRepository.find(mediaId) ?: return null
        if (item.type == ContentType.CHANNEL) return item
        val source = ActivationStore.source(context)
        val sourceToken = SourceSession.capture(source)
        val languageCode = metadataLanguage(context)
        // The cache is read only when the repository marks it authoritative; otherwise null comes
        // back and the network path runs.
        val cached = withContext(Dispatchers.IO) { ReadExternalMetadataCacheTask(context, mediaId, languageCode).execute() }
        if (cached != null && SourceSession.isCurrent(sourceToken)) {
            // Can be null when the source changed and the item is gone from the repository; the
            // null-safe checks below cope with that.
            val mergedCached = detailPublishMutex.withLock {
                if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
                val current = ContentRepository.find(mediaId) ?: item
                val updated = mergeExternalMovieMetadata(current, cached)
                // Marked after the merge so later provider merges leave these externally set
                // fields as they are.
                markExternalAuthority(mediaId, languageCode, cached.overview, cached.cast, cached.genres, cached.year, cached.backdropUrl)
                ContentRepository.updateItemAsync(updated) { SourceSession.isCurrent(sourceToken) }
                updated
            }
            // The cached result is kept as final unless artwork needs repair; even then, a cast
            // that already has any photo ends the refresh here.
            val needsArtwork = withContext(Dispatchers.IO) { ExternalArtworkRepairCheckTask(context, mediaId, languageCode).execute() }
            if (!needsArtwork) return mergedCached
            if (mergedCached?.cast?.any { !it.photoUrl.isNullOrBlank() } == true) return mergedCached
        }
        val identity = deviceIdentity(context)
        val query = ContentRepository.find(mediaId) ?: item
        // A null response leaves the item as the repository holds it, without writing anything.
        val metadata = GoldApiClient.mediaMetadata(
            query.title,
            query.year,
            query.type,
            identity.deviceId,
            identity.key,
            languageCode,
        ) ?: return query
        // If the source changed and the item is missing, the lock block returns null and the
        // method returns the repository's current lookup.
        val updated = detailPublishMutex.withLock {
            if (!SourceSession.isCurrent(sourceToken)) return@withLock ContentRepository.find(mediaId)
            val current = ContentRepository.find(mediaId) ?: query
            // A provider rating marked "Source" beats the external one. Example: current 7.2
            // "Source" and external 6.8 keep 7.2; current 6.0 from an external service and
            // external 6.8 give 6.8 marked "TMDB".
            val sourceRating = current.rating?.takeIf { current.ratingSource.equals("Source", true) }
            val updated = current.copy(
                overview = metadata.overview.ifBlank { current.overview },
                rating = sourceRating ?: metadata.rating ?: current.rating,
                ratingSource = when {
                    sourceRating != null -> "Source"
                    metadata.rating != null -> "TMDB"
                    else -> current.ratingSource
                },
                genres = metadata.genres.ifEmpty { current.genres },
                year = metadata.year ?: current.year,
                cast = metadata.cast.ifEmpty { current.cast },
                backdropUrl = metadata.backdropUrl ?: current.backdropUrl,
            )
            markExternalAuthority(mediaId, languageCode, metadata.overview, metadata.cast, metadata.genres, metadata.year, metadata.backdropUrl)
            ContentRepository.updateItemAsync(updated) { SourceSession.isCurrent(sourceToken) }
            updated
        } ?: return ContentRepository.find(mediaId)
        // The cache entry holds only what the metadata client returned, with streams and subtitle
        // cleared, so a later cache merge does not bring back provider or stream data.
        if (SourceSession.isCurrent(sourceToken)) {
            val goldOnly = query.copy(
                streamUrls = emptyList(),
                overview = metadata.overview,
                rating = metadata.rating,
                ratingSource = if (metadata.rating != null) "TMDB" else "",
                subtitle = "",
                genres = metadata.genres,
                year = metadata.year,
                cast = metadata.cast,
                backdropUrl = metadata.backdropUrl,
            )
            withContext(Dispatchers.IO) {
                SaveExternalMetadataCacheTask(context, goldOnly, languageCode).execute()
            }
        }
        return updated
    }


    /**
     * Runs the external refresh before the provider detail refresh, so the authority flags it sets
     * stop the provider merge from overwriting those fields; failures of either step do not fail
     * the call.
     */
    suspend fun refreshPreferredMetadata(context: Context, mediaId: String): MediaContent? {
        val local = ContentRepository.find(mediaId) ?: return null
        // Channels are returned without refreshing their metadata.
        if (local.type == ContentType.CHANNEL) return local
        try {
            refreshExternalMetadata(context, mediaId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Throwable) {
            // External metadata is optional; carry on with the repository item.
        }
        // Only movies get a provider detail refresh here; a failure falls back to the repository
        // item, which may be null if it was removed.
        return when (local.type) {
            ContentType.MOVIE -> try {
                refreshDetails(context, mediaId)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Throwable) {
                ContentRepository.find(mediaId)
            }
            // Series details are not refreshed here; return the current repository item.
            ContentType.SERIES -> ContentRepository.find(mediaId) ?: local
            ContentType.CHANNEL -> local
        }
    }

    // Loads the episodes of a series on the IO dispatcher.
    suspend fun loadSeriesEpisodes(context: Context, seriesMediaId: String): Result<List<MediaContent>> =
        withContext(Dispatchers.IO) {
            // Returns memory or disk cached episodes when present, otherwise fetches them;
            // failures come back as a failed Result.
            LoadSeriesEpisodesTask(context, seriesMediaId)(this)
        }

    // Refreshes a series' episodes in the background, at most one active job per
    // source and series. The session token keeps a late response from being
    // published for a newly selected source.
    private fun scheduleSeriesEpisodeRefresh(context: Context, seriesMediaId: String, source: SourceConfig) {
        // The token fingerprint in the key keeps refreshes for different sources apart, even for
        // the same series id.
        val token = SourceSession.capture(source)
        val key = "${token.fingerprint}|$seriesMediaId"
        // An active job for the same key means the call does nothing, so repeated opens of one
        // series start at most one refresh.
        if (seriesRefreshJobs[key]?.isActive == true) return
        val job = backgroundScope.launch {
            SeriesEpisodeRefreshTask(context, seriesMediaId, source, token).execute()
        }
        seriesRefreshJobs[key] = job
        // The two-argument remove drops the entry only when it still maps to this job, so a newer
        // job stored under the key stays.
        job.invokeOnCompletion { seriesRefreshJobs.remove(key, job) }
    }

    /**
     * Throws when the source changed, is not Xtream, or the id lacks the series prefix; on success
     * it returns the parsed episodes and leaves caching and parent metadata to background jobs.
     */
    private suspend fun fetchAndPublishSeriesEpisodes(
        context: Context,
        seriesMediaId: String,
        source: SourceConfig,
        token: SourceSession.Token
    ): List<MediaContent> {
        if (!SourceSession.isCurrent(token)) throw IllegalStateException("Source changed while loading episodes")
        val effective = effectiveXtream(source) ?: throw IllegalStateException("Episodes require an Xtream-compatible source")
        // "xt-series-42" becomes "42"; an id without the prefix is returned unchanged, which the
        // next check rejects.
        val seriesId = seriesMediaId.removePrefix("xt-series-")
        if (seriesId == seriesMediaId) throw IllegalArgumentException("Not an Xtream series")
        val credentials = XtreamCredentials(effective.baseUrl, effective.username, effective.password)
        val content = ContentRepository.find(seriesMediaId)
        // The request URL is the player API action plus the form-encoded series id; the payload is
        // parsed while it streams in.
        val payload = httpSeriesEpisodePayload(
            credentials.playerApi("get_series_info") + "&series_id=${formEncode(seriesId)}",
            credentials,
            content,
            seriesMediaId
        )
        // Checked after the network call so episodes of a replaced source never reach the
        // repository.
        if (!SourceSession.isCurrent(token)) throw IllegalStateException("Source changed while loading episodes")
        // Episodes are added on the main thread before the method returns, so a caller can show
        // them at once.
        withContext(Dispatchers.Main.immediate) {
            publishSeriesEpisodes(payload)
        }
        // Publishing to the catalog runs on the background scope, off the Main thread.
        backgroundScope.launch {
            // The cache write checks the token again before saving, because this job may run after
            // the source changed.
            saveSeriesEpisodesCache(token, context, seriesMediaId, payload)
        }
        // Provider values from the info object win and blank ones fall back to the current item;
        // the background merge takes only rating, age rating, duration, trailer and the season and
        // episode counts from these details.
        content?.let { current ->
            val info = payload.info
            val providerRating = parseRating(info.optString("rating"))
            val providerCast = parseCast(info.optString("cast"))
            val details = current.copy(
                // Provider values win; blank or missing ones fall back to the current item's.
                overview = firstNonBlank(info.optString("plot"), current.overview),
                rating = providerRating ?: current.rating,
                ratingSource = if (providerRating != null) "Source" else current.ratingSource,
                ageRating = firstNonBlank(info.optString("age"), info.optString("mpaa_rating"), current.ageRating),
                genres = splitGenres(firstNonBlank(info.optString("genre"), current.genres.joinToString(","))),
                year = parseYear(firstNonBlank(info.optString("releaseDate"), info.optString("releasedate"))) ?: current.year,
                trailerUrl = youtubeUrl(firstNonBlank(info.optString("youtube_trailer"), current.trailerUrl ?: "")),
                cast = providerCast.ifEmpty { current.cast },
                seasonCount = payload.seasonCount ?: current.seasonCount,
                episodeCount = payload.episodes.size.takeIf { it > 0 } ?: current.episodeCount,
                posterUrl = current.posterUrl,
                backdropUrl = firstNonBlank(backdropFromInfo(info), current.backdropUrl ?: "").takeIf { it.isNotBlank() }
            )
            backgroundScope.launch {
                mergeSeriesEpisodeMetadata(token, seriesMediaId, current, details)
            }
        }
        return payload.episodes
    }

    private const val USER_AGENT = "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc"

    /**
     * Three attempts with per-read and connect timeouts of timeoutMs; a non-2xx status or any
     * parse error counts as a failure and is retried, while cancellation is rethrown at once.
     */
    private suspend fun httpSeriesEpisodePayload(
        url: String,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
        timeoutMs: Int = 14_000,
    ): SeriesEpisodePayload {
        var lastError: Throwable? = null
        // Up to three attempts, waiting 700 ms and then 1.4 s between them.
        repeat(3) { attempt ->
            coroutineContext.ensureActive()
            try {
                // The non-local return leaves repeat on the first success; runInterruptible
                // interrupts the blocking read when the coroutine is cancelled.
                return runInterruptible(Dispatchers.IO) {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.apply {
                            connectTimeout = timeoutMs
                            readTimeout = timeoutMs
                            instanceFollowRedirects = true
                            useCaches = false
                            setRequestProperty("Accept", "application/json,text/plain,*/*")
                            setRequestProperty("User-Agent", USER_AGENT)
                        }
                        val status = connection.responseCode
                        if (status !in 200..299) throw IllegalStateException("Source HTTP $status")
                        JsonReader(BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 32768)).use { reader ->
                            parseSeriesEpisodePayload(reader, credentials, parent, seriesMediaId)
                        }
                    } finally {
                        // The connection is disconnected on success and on failure, including a
                        // parse error part way through the body.
                        connection.disconnect()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                if (attempt < 2) delay(if (attempt == 0) 700L else 1_400L)
            }
        }
        // Reaching this line means all three attempts failed, so the last error is thrown.
        throw lastError ?: IllegalStateException("Source connection failed")
    }

    /**
     * Needs a top-level JSON object and reads its keys in any order; keys other than episodes,
     * info and seasons are skipped without being built into objects.
     */
    private fun parseSeriesEpisodePayload(
        reader: JsonReader,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
    ): SeriesEpisodePayload {
        val episodes = mutableListOf<MediaContent>()
        var seriesInfo = JSONObject()
        var listedSeasonCount = 0
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            throw IllegalStateException("Invalid series response")
        }
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "episodes" -> readEpisodesObject(reader, credentials, parent, seriesMediaId, episodes)
                "info" -> seriesInfo = readJsonValue(reader) as? JSONObject ?: JSONObject()
                "seasons" -> {
                    // Seasons are only counted, one per array element, without being parsed; a
                    // non-array seasons value is skipped and counts as zero.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.skipValue()
                            listedSeasonCount += 1
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Used when no seasons were listed. Example: no seasons array and episodes in seasons 1, 1
        // and 2 give 2; if both counts are zero the season count is null.
        val derivedSeasonCount = episodes.mapNotNull { it.season }.distinct().size
        return SeriesEpisodePayload(episodes, seriesInfo, listedSeasonCount.takeIf { it > 0 } ?: derivedSeasonCount.takeIf { it > 0 })
    }

    /**
     * Reads the episodes object, whose keys are season names and whose values are arrays of
     * episodes; any other shape is skipped and adds nothing.
     */
    private fun readEpisodesObject(
        reader: JsonReader,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
        output: MutableList<MediaContent>,
    ) {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val seasonName = reader.nextName()
            // A non-numeric season name gives a null season number but is still used as is in the
            // episode subtitle.
            val seasonNumber = seasonName.toIntOrNull()
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                // Grows for every array element, skipped ones included, so it is the 1-based
                // position inside the season.
                var fallbackEpisodeNumber = 1
                while (reader.hasNext()) {
                    readSeriesEpisode(reader, credentials, parent, seriesMediaId, seasonName, seasonNumber, fallbackEpisodeNumber)?.let(output::add)
                    fallbackEpisodeNumber += 1
                }
                reader.endArray()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    /**
     * Returns null and consumes the value when it is not an object or has no id; otherwise builds
     * an episode item with one stream URL.
     */
    private fun readSeriesEpisode(
        reader: JsonReader,
        credentials: XtreamCredentials,
        parent: MediaContent?,
        seriesMediaId: String,
        seasonName: String,
        seasonNumber: Int?,
        fallbackEpisodeNumber: Int,
    ): MediaContent? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        var id = ""
        var title = ""
        var number = fallbackEpisodeNumber
        var extension = "mp4"
        var info = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> id = readScalarString(reader)
                "title" -> title = readScalarString(reader)
                "episode_num" -> number = readScalarString(reader).toIntOrNull() ?: fallbackEpisodeNumber
                "container_extension" -> extension = readScalarString(reader).ifBlank { "mp4" }
                "info" -> info = readJsonValue(reader) as? JSONObject ?: JSONObject()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // The object has already been read to its end, so returning null here leaves the reader on
        // the next element.
        if (id.isBlank()) return null
        // Example: id "1234", season "2", episode_num "5", extension "mkv" give id
        // "xt-episode-1234", subtitle "S2 E5" and a stream URL ending in "/1234.mkv".
        return MediaContent(
            id = "xt-episode-$id",
            title = title.ifBlank { "Episode $number" },
            type = ContentType.SERIES,
            serverCategoryId = parent?.serverCategoryId.orEmpty(),
            goldCategoryIds = setOf("series_parent:$seriesMediaId"),
            subtitle = "S$seasonName E$number",
            streamUrls = listOf(seriesStreamUrl(credentials, id, extension)),
            season = seasonNumber,
            episode = number,
            overview = info.optString("plot"),
            rating = parseRating(info.optString("rating")),
            ratingSource = "Source",
            durationMinutes = durationMinutes(firstNonBlank(info.optString("duration_secs"), info.optString("duration"))),
            posterUrl = firstNonBlank(info.optString("movie_image"), parent?.posterUrl.orEmpty()).takeIf { it.isNotBlank() },
        )
    }

    /**
     * Reads a scalar as text: numbers keep their raw text, booleans become "true" or "false", and
     * null, objects and arrays become "".
     */
    private fun readScalarString(reader: JsonReader): String = when (reader.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        JsonToken.NULL -> {
            reader.nextNull()
            ""
        }
        else -> {
            reader.skipValue()
            ""
        }
    }

    /**
     * The when is exhaustive over SourceType, so a new source type fails to compile until it is
     * handled here.
     */
    private fun effectiveXtream(source: SourceConfig): SourceConfig? = when (source.type) {
        SourceType.XTREAM -> source
        SourceType.NONE, SourceType.M3U -> null
    }

    // Runs the Xtream sync: verifies the account, loads categories and streams for the
    // refreshed sections, and builds the result.
    private suspend fun syncXtream(source: SourceConfig, report: suspend (Int, String) -> Unit, refreshScope: ContentRefreshScope): BuildResult {
        // Checks the account first, then downloads categories and then streams for each type in
        // scope, reporting fixed percentages from 10 to 90; types outside the scope are left empty
        // and are filled from cache by mergeScopedRefresh.
        val c = XtreamCredentials(source.baseUrl,source.username,source.password)
        val nowSec = System.currentTimeMillis()/1000L
        // 45 days in seconds, 45 * 24 * 60 * 60 = 3,888,000, before now; items added after that
        // moment are marked recent.
        val recentThreshold = nowSec - (45L * 24L * 60L * 60L)
        // Throws if the body is not a JSON object, ending the sync before any catalog request.
        val profile = httpObject(c.playerApi()) as JSONObject
        val user = profile.optJSONObject("user_info") ?: JSONObject()
        // The auth value may be a string or a number. Example: a missing auth reads as blank,
        // optInt falls back to 1, and the account passes; "0" or "false" are rejected.
        val auth = user.optString("auth").ifBlank { user.optInt("auth",1).toString() }
        check(auth != "0" && !auth.equals("false", ignoreCase = true)) { "Source account is not authorized" }
        val status = user.optString("status")
        // A blank status passes; otherwise only "Active" or "Trial", in any case, let the sync go
        // on.
        if(status.isNotBlank() && !status.equals("Active",ignoreCase=true) && !status.equals("Trial",ignoreCase=true)) error("Source account status: $status")
        report(10,"Account verified")

        val liveCats = mutableListOf<ContentCategory>()
        val movieCats = mutableListOf<ContentCategory>()
        val seriesCats = mutableListOf<ContentCategory>()
        val channels = mutableListOf<MediaContent>()
        val movies = mutableListOf<MediaContent>()
        val series = mutableListOf<MediaContent>()
        if (refreshScope.live) {
            report(14,"Loading Live categories")
            // Arguments: 12 s per read, 25 s in total, 2 attempts, and only the named fields
            // parsed; the clear callback empties the list before a retry so rows from a failed
            // attempt are not added twice.
            streamJsonObjects(c.liveCategories(), 12000, 25000L, 2, setOf("category_id", "category_name"), { clearLiveCategories(liveCats) }) { item ->
                addLiveCategory(liveCats, item)
            }
            report(19,"Live categories ready")
        } else report(19,"Live unchanged")

        if (refreshScope.movies) {
            report(20,"Loading Movie categories")
            streamJsonObjects(c.vodCategories(), 12000, 25000L, 2, setOf("category_id", "category_name"), { clearMovieCategories(movieCats) }) { item ->
                addMovieCategory(movieCats, item)
            }
            report(24,"Movie categories ready")
        } else report(24,"Movies unchanged")

        if (refreshScope.series) {
            report(25,"Loading Series categories")
            streamJsonObjects(c.seriesCategories(), 12000, 25000L, 2, setOf("category_id", "category_name"), { clearSeriesCategories(seriesCats) }) { item ->
                addSeriesCategory(seriesCats, item)
            }
            report(30,"Categories ready")
        } else report(30,"Series unchanged")

        if (refreshScope.live) {
            report(32,"Loading Live channels")
            // Stream lists get 18 s per read and 75 s in total, since they are much larger than
            // category lists.
            streamJsonObjects(c.liveStreams(), 18000, 75000L, 2, setOf("stream_id", "name", "category_id", "added", "stream_icon"), { clearLiveRows(channels) }) { item ->
                addLiveRow(channels, recentThreshold, c, item)
            }
            report(50,"Live ready")
        } else report(50,"Live unchanged")

        if (refreshScope.movies) {
            report(52,"Loading Movies")
            streamJsonObjects(
                c.vodStreams(), 18000, 75000L, 2,
                setOf("stream_id", "name", "category_id", "container_extension", "added", "rating", "year", "genre", "cover_big", "movie_image", "stream_icon", "plot"),
                { clearMovieRows(movies) },
            ) { item ->
                addMovieRow(movies, recentThreshold, c, item)
            }
            report(68,"Movies ready")
        } else report(68,"Movies unchanged")

        if (refreshScope.series) {
            report(70,"Loading Series")
            streamJsonObjects(
                c.series(), 18000, 75000L, 2,
                setOf("series_id", "name", "category_id", "last_modified", "rating", "releaseDate", "genre", "plot", "youtube_trailer", "cast", "cover_big", "cover"),
                { clearSeriesRows(series) },
            ) { item ->
                addSeriesRow(series, recentThreshold, item)
            }
            report(86,"Series ready")
        } else report(86,"Series unchanged")

        // distinctBy keeps the first of each id, so a duplicate id from a later list is dropped.
        val cats = (liveCats + movieCats + seriesCats).distinctBy { it.id }
        // If no row was recent by its added time, the last 20 items of each type are marked recent
        // instead.
        val all = ensureRecentFallback((channels + movies + series).distinctBy { it.id })
        report(90,"Catalog parsed")
        // A missing, zero or unparsable exp_date falls back to the expiry stored in the source
        // configuration.
        val expiry = user.optLongFlexible("exp_date").takeIf { it > 0L } ?: source.expiresAtEpochSeconds
        return BuildResult(cats, all, SyncSummary(
            categories = cats.size,
            items = all.size,
            live = all.count { it.type == ContentType.CHANNEL },
            movies = all.count { it.type == ContentType.MOVIE },
            series = all.count { it.type == ContentType.SERIES },
            expiresAtEpochSeconds = expiry,
        ))
    }
    // Callbacks for the Xtream JSON API fetches. The clear ones reset a shared list; the add ones
    // append one item to it. They receive recentThreshold and the credentials as parameters.

    private fun clearLiveCategories(liveCats: MutableList<ContentCategory>) {
        liveCats.clear()
    }

    /**
     * Rows with a blank category id are dropped and blank names become "Other"; the per-type
     * prefix keeps ids apart, so category 5 becomes "xt-live-cat-5" here and "xt-vod-cat-5" for
     * movies.
     */
    private fun addLiveCategory(liveCats: MutableList<ContentCategory>, row: JSONObject) {
        val id = row.optString("category_id")
        if (id.isNotBlank()) liveCats.add(ContentCategory("xt-live-cat-$id", row.optString("category_name").ifBlank { "Other" }, ContentType.CHANNEL, CategorySource.SERVER))
    }

    private fun clearMovieCategories(movieCats: MutableList<ContentCategory>) {
        movieCats.clear()
    }

    private fun addMovieCategory(movieCats: MutableList<ContentCategory>, row: JSONObject) {
        val id = row.optString("category_id")
        if (id.isNotBlank()) movieCats.add(ContentCategory("xt-vod-cat-$id", row.optString("category_name").ifBlank { "Other" }, ContentType.MOVIE, CategorySource.SERVER))
    }

    private fun clearSeriesCategories(seriesCats: MutableList<ContentCategory>) {
        seriesCats.clear()
    }

    private fun addSeriesCategory(seriesCats: MutableList<ContentCategory>, row: JSONObject) {
        val id = row.optString("category_id")
        if (id.isNotBlank()) seriesCats.add(ContentCategory("xt-series-cat-$id", row.optString("category_name").ifBlank { "Other" }, ContentType.SERIES, CategorySource.SERVER))
    }

    private fun clearLiveRows(liveRows: MutableList<MediaContent>) {
        liveRows.clear()
    }

    /**
     * Rows without a stream id are dropped; a blank category maps to "xt-live-cat-other", and the
     * added time also sets the recent flag.
     */
    private fun addLiveRow(liveRows: MutableList<MediaContent>, recentThreshold: Long, credentials: XtreamCredentials, row: JSONObject) {
        val sid = row.optString("stream_id")
        if (sid.isBlank()) return
        val cat = "xt-live-cat-" + row.optString("category_id").ifBlank { "other" }
        val added = row.optLongFlexible("added")
        liveRows.add(MediaContent(
            id = "xt-live-$sid",
            title = row.optString("name").ifBlank { "Channel $sid" },
            type = ContentType.CHANNEL,
            serverCategoryId = cat,
            subtitle = "",
            isRecentlyAdded = added > recentThreshold,
            streamUrls = liveStreamUrls(credentials, sid),
            posterUrl = row.optString("stream_icon").ifBlank { null },
            addedAtEpochSeconds = added
        ))
    }

    private fun clearMovieRows(movieRows: MutableList<MediaContent>) {
        movieRows.clear()
    }

    /**
     * Example subtitle: year "2019" and genre "Drama" give "2019 • Drama"; the poster is the first
     * non-blank of cover_big, movie_image and stream_icon, else null.
     */
    private fun addMovieRow(movieRows: MutableList<MediaContent>, recentThreshold: Long, credentials: XtreamCredentials, row: JSONObject) {
        val sid = row.optString("stream_id")
        if (sid.isBlank()) return
        val cat = "xt-vod-cat-" + row.optString("category_id").ifBlank { "other" }
        // The extension becomes the suffix of the single stream URL; a blank one falls back to
        // mp4.
        val ext = row.optString("container_extension").ifBlank { "mp4" }
        val added = row.optLongFlexible("added")
        val rating = parseRating(row.optString("rating"))
        movieRows.add(MediaContent(
            id = "xt-vod-$sid",
            title = row.optString("name").ifBlank { "Movie $sid" },
            type = ContentType.MOVIE,
            serverCategoryId = cat,
            subtitle = listOfNotNull(row.optString("year").ifBlank { null }, row.optString("genre").ifBlank { null }).joinToString(" \u2022 "),
            isRecentlyAdded = added > recentThreshold,
            streamUrls = listOf(movieStreamUrl(credentials, sid, ext)),
            overview = row.optString("plot"),
            rating = rating,
            ratingSource = if (rating != null) "Source" else "",
            genres = splitGenres(row.optString("genre")),
            year = row.optIntFlexible("year"),
            posterUrl = firstNonBlank(row.optString("cover_big"), row.optString("movie_image"), row.optString("stream_icon")).ifBlank { null },
            addedAtEpochSeconds = added
        ))
    }

    private fun clearSeriesRows(seriesRows: MutableList<MediaContent>) {
        seriesRows.clear()
    }

    /**
     * last_modified serves as both the added time and the recent test. The subtitle year is the
     * first four characters of releaseDate, so "2021-03-04" gives "2021".
     */
    private fun addSeriesRow(seriesRows: MutableList<MediaContent>, recentThreshold: Long, row: JSONObject) {
        val sid = row.optString("series_id")
        if (sid.isBlank()) return
        val cat = "xt-series-cat-" + row.optString("category_id").ifBlank { "other" }
        val modified = row.optLongFlexible("last_modified")
        val rating = parseRating(row.optString("rating"))
        seriesRows.add(MediaContent(
            id = "xt-series-$sid",
            title = row.optString("name").ifBlank { "Series $sid" },
            type = ContentType.SERIES,
            serverCategoryId = cat,
            subtitle = listOfNotNull(row.optString("releaseDate").take(4).takeIf { it.length == 4 }, row.optString("genre").ifBlank { null }).joinToString(" \u2022 "),
            isRecentlyAdded = modified > recentThreshold,
            overview = row.optString("plot"),
            rating = rating,
            ratingSource = if (rating != null) "Source" else "",
            genres = splitGenres(row.optString("genre")),
            year = parseYear(row.optString("releaseDate")),
            trailerUrl = youtubeUrl(row.optString("youtube_trailer")),
            cast = parseCast(row.optString("cast")),
            posterUrl = firstNonBlank(row.optString("cover_big"), row.optString("cover")).ifBlank { null },
            addedAtEpochSeconds = modified
        ))
    }

    /**
     * Picks up to 12 distinct Xtream movies that lack a year or genres, fills them from provider
     * details two at a time, and publishes all that gained something in one update under the
     * publish mutex.
     */
    suspend fun hydrateVisibleMovieMetadata(context: Context, mediaIds: List<String>) {
        if (mediaIds.isEmpty()) return
        val source = ActivationStore.source(context)
        val sourceToken = SourceSession.capture(source)
        val effectiveSource = effectiveXtream(source) ?: return
        val credentials = XtreamCredentials(effectiveSource.baseUrl, effectiveSource.username, effectiveSource.password)
        val movies = mediaIds.asSequence()
            .distinct()
            .mapNotNull { findMovieContent(it) }
            .filter { it.type == ContentType.MOVIE && it.id.startsWith("xt-vod-") }
            .filter { it.year == null || it.genres.isEmpty() }
            .take(12)
            .toList()
        if (movies.isEmpty()) return

        val resolved = mutableListOf<MediaContent>()
        // chunked(2) turns 12 movies into 6 batches; each batch runs both requests at once on IO,
        // and the token is checked between batches.
        movies.chunked(2).forEach { batch ->
            currentCoroutineContext().ensureActive()
            if (!SourceSession.isCurrent(sourceToken)) return
            val rows = hydrateMovieBatch(batch, context, sourceToken, credentials)
            // A movie still missing both year and genres is left out of the publish.
            resolved += rows.filter { it.year != null || it.genres.isNotEmpty() }
        }
        if (resolved.isEmpty() || !SourceSession.isCurrent(sourceToken)) return
        val languageCode = metadataLanguage(context)
        detailPublishMutex.withLock {
            if (SourceSession.isCurrent(sourceToken)) {
                // Each candidate is merged again with the repository's current item and the
                // authority flags, so external values set meanwhile stay.
                val hydrated = resolved.map { candidate ->
                    val current = ContentRepository.find(candidate.id) ?: candidate
                    mergeProviderMovieMetadata(current, candidate, externalAuthority(candidate.id, languageCode))
                }
                ContentRepository.updateItemsAsync(hydrated) { SourceSession.isCurrent(sourceToken) }
            }
        }
    }


    suspend fun fetchProviderMovieDetails(
        item: MediaContent,
        credentials: XtreamCredentials
    ): MediaContent {
        val streamId = item.id.removePrefix("").also {
            require(it != item.id) { "Not an Xtream movie" }
        }
        val url = credentials.playerApi("get_vod_info") + "" + formEncode(streamId)
        // Two attempts with 7 s timeouts; the root must be a JSON object, and info and movie_data
        // default to empty objects when missing.
        val root = httpObject(url, timeoutMs = 7_000, attempts = 2)
        val info = root.optJSONObject("info") ?: JSONObject()
        val sourceMovieData = root.optJSONObject("movie_data") ?: JSONObject()
        // Takes the info rating, else the movie_data rating; zero or unparsable text gives null,
        // which keeps the item's rating and rating source.
        val providerRating = parseRating(
            firstNonBlank(info.optString("rating"), sourceMovieData.optString("rating"))
        )
        // For each field the provider's non-blank value wins and falls back to the item's; the
        // poster always stays the item's own.
        return item.copy(
            overview = firstNonBlank(info.optString("plot"), info.optString("description"), item.overview),
            rating = providerRating ?: item.rating,
            ratingSource = if (providerRating != null) "Source" else item.ratingSource,
            ageRating = firstNonBlank(
                info.optString("age"),
                info.optString("mpaa_rating"),
                item.ageRating
            ),
            genres = splitGenres(
                firstNonBlank(info.optString("genre"), item.genres.joinToString(","))
            ),
            year = parseYear(
                firstNonBlank(info.optString("releasedate"), info.optString("releaseDate"))
            ) ?: item.year,
            durationMinutes = durationMinutes(
                firstNonBlank(info.optString("duration_secs"), info.optString("duration"))
            ) ?: item.durationMinutes,
            trailerUrl = youtubeUrl(
                firstNonBlank(info.optString("youtube_trailer"), item.trailerUrl.orEmpty())
            ),
            cast = parseCast(info.optString("cast")).ifEmpty { item.cast },
            posterUrl = item.posterUrl,
            backdropUrl = firstNonBlank(
                backdropFromInfo(info),
                item.backdropUrl.orEmpty()
            ).ifBlank { null }
        )
    }

    suspend fun syncM3u(
        source: SourceConfig,
        report: suspend (Int, String) -> Unit,
        refreshScope: ContentRefreshScope
    ): BuildResult = coroutineScope {
        // Wrapped in coroutineScope so the parse progress job launched by buildM3uResult is a
        // child that must end before this returns.
        buildM3uResult(report, source, refreshScope)
    }

    fun validateScopedRefresh(
        downloaded: BuildResult,
        existing: ContentRepository.CacheData,
        scope: ContentRefreshScope
    ) {
        // Example: 300 cached movies and 0 downloaded throw and keep the old catalog; a type that
        // had 0 before may come back empty.
        for (type in ContentType.entries.filter { scope.includes(it) }) {
            val previousCount = existing.content.count { it.type == type }
            val downloadedCount = downloaded.items.count { it.type == type }
            // A refreshed type that used to have items but came back empty is treated as a failed download
            check(!(previousCount > 0 && downloadedCount == 0)) {
                "${type.name} refresh returned no items; keeping the previous catalog"
            }
        }
    }

    fun mergeScopedRefresh(
        downloaded: BuildResult,
        existing: ContentRepository.CacheData,
        scope: ContentRefreshScope
    ): BuildResult {
        // Keep what lies outside the refreshed scope, then add the fresh download, first id wins
        val categories = (existing.categories.filterNot { scope.includes(it.type) } + downloaded.categories)
            .distinctBy { it.id }
        val items = ensureRecentFallback(
            (existing.content.filterNot { scope.includes(it.type) } + downloaded.items).distinctBy { it.id }
        )
        val summary = SyncSummary(
            categories.size,
            items.size,
            items.count { it.type == ContentType.CHANNEL },
            items.count { it.type == ContentType.MOVIE },
            items.count { it.type == ContentType.SERIES },
            downloaded.summary.expiresAtEpochSeconds
        )
        return BuildResult(categories, items, summary)
    }

    /**
     * Series entries count as valid without stream URLs, because their episodes and URLs are
     * fetched later.
     */
    fun validateBuildResult(result: BuildResult) {
        check(result.items.isNotEmpty()) {
            "Source returned no playable content; keeping the last valid library"
        }
        check(result.items.any { it.streamUrls.isNotEmpty() || it.type == ContentType.SERIES }) {
            "Source response did not contain valid media entries"
        }
    }

    // Hex of the first 10 bytes of the value's SHA-256 hash
    fun stableToken(value: String): String {
        // The digest comes from this thread's own instance, so concurrent callers never share one.
        val digest = sha256Digest.get()
        val hash = digest.digest(value.toByteArray(Charsets.UTF_8))
        // Ten bytes become twenty hex characters, high nibble first. Example: a byte 0xA7 writes
        // "a" then "7".
        val out = CharArray(20)
        for (i in 0 until 10) {
            val v = hash[i].toInt() and 0xff
            out[i * 2] = hexChars[v ushr 4]
            out[i * 2 + 1] = hexChars[v and 0xf]
        }
        return String(out)
    }

    // When nothing is flagged as recent, flags the last 20 items of each type
    private fun ensureRecentFallback(items: List<MediaContent>): List<MediaContent> {
        // If any item is already recent, the list comes back unchanged.
        if (items.any { it.isRecentlyAdded }) {
            return items
        }
        val recentIds = buildSet {
            for (type in ContentType.entries) {
                // "Last 20" follows list order, so for a merged list these are the last rows of
                // each type as they appear.
                items.filter { it.type == type }.takeLast(20).forEach { add(it.id) }
            }
        }
        return items.map { content ->
            if (content.id in recentIds) content.copy(isRecentlyAdded = true) else content
        }
    }

    fun detectM3uType(group: String, url: String): ContentType {
        // URL path checks run before the group name, and "/series/" is tested before "/movie/".
        if (url.contains("/series/", ignoreCase = true)) {
            return ContentType.SERIES
        }
        if (url.contains("/movie/", ignoreCase = true)) {
            return ContentType.MOVIE
        }
        val g = group.lowercase(Locale.US)
        return when {
            g.contains("series") || g.contains("tv show") || g.contains("") || g.contains("") -> ContentType.SERIES
            g.contains("movie") || g.contains("movies") || g.contains("film") || g.contains("") ||
                g.contains("") || g.contains("") || g.contains("") -> ContentType.MOVIE
            else -> ContentType.CHANNEL
        }
    }

    private fun liveStreamUrls(credentials: XtreamCredentials, id: String): List<String> {
        val root = credentials.baseUrl.trimEnd(*charArrayOf()) + "/live/" + encodePathSegment(credentials.username) + "/" +
            encodePathSegment(credentials.password) + "/" + encodePathSegment(id)
        return listOf(root + "", root + "")
    }

    /**
     * Shape: base, "/movie/", user, password, id, ".", extension; each part is percent-encoded, so
     * a user "a b" appears as "a%20b".
     */
    private fun movieStreamUrl(credentials: XtreamCredentials, id: String, ext: String): String {
        return credentials.baseUrl.trimEnd(*charArrayOf()) + "/movie/" + encodePathSegment(credentials.username) + "/" +
            encodePathSegment(credentials.password) + "/" + encodePathSegment(id) + "." + encodePathSegment(ext)
    }

    private fun seriesStreamUrl(credentials: XtreamCredentials, id: String, ext: String): String {
        return credentials.baseUrl.trimEnd(*charArrayOf()) + "/series/" + encodePathSegment(credentials.username) + "/" +
            encodePathSegment(credentials.password) + "/" + encodePathSegment(id) + "." + encodePathSegment(ext)
    }

    /**
     * withTimeout bounds all attempts and delays together; when it expires it throws a
     * cancellation exception, which the inner loop rethrows rather than retries. The holder lets
     * the inner loop keep the last error across attempts.
     */
    private suspend fun streamJsonObjects(
        url: String,
        timeoutMs: Int = 14_000,
        totalTimeoutMs: Long = 75_000L,
        attempts: Int = 2,
        wantedFields: Set<String>? = null,
        onRetryReset: (() -> Unit)? = null,
        consume: (JSONObject) -> Unit
    ) {
        val lastError = Ref.ObjectRef<Throwable?>()
        withTimeout(totalTimeoutMs) {
            streamJsonObjects(attempts, lastError, onRetryReset, url, timeoutMs, wantedFields, consume)
        }
    }

    /**
     * Returns null for a non-object element, which the caller skips; wanted fields are read in
     * full, nested values included, and a JSON null is stored as JSONObject.NULL.
     */
    @Throws(IOException::class, JSONException::class)
    fun readFilteredObject(reader: JsonReader, wantedFields: Set<String>): JSONObject? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        val result = JSONObject()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name in wantedFields) {
                result.put(name, readJsonValue(reader) ?: JSONObject.NULL)
                continue
            }
            reader.skipValue()
        }
        reader.endObject()
        return result
    }


    // Reads the next value from the reader as an org.json value; numbers become Long or Double
    // when they parse, otherwise the raw text is kept.
    internal fun readJsonValue(reader: JsonReader): Any? = when (reader.peek()) {
        JsonToken.STRING -> reader.nextString()
        JsonToken.NUMBER -> {
            val raw = reader.nextString()
            raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: raw
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> {
            reader.nextNull()
            JSONObject.NULL
        }
        JsonToken.BEGIN_OBJECT -> {
            val json = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                json.put(name, readJsonValue(reader) ?: JSONObject.NULL)
            }
            reader.endObject()
            json
        }
        JsonToken.BEGIN_ARRAY -> {
            val array = JSONArray()
            reader.beginArray()
            while (reader.hasNext()) {
                array.put(readJsonValue(reader) ?: JSONObject.NULL)
            }
            reader.endArray()
            array
        }
        else -> {
            reader.skipValue()
            null
        }
    }

    // Streams the playlist line by line, trying up to three times with a growing pause
    // between attempts; cancellation is never retried.
    internal suspend fun streamM3uLines(
        url: String,
        timeoutMs: Int,
        onRetryReset: (() -> Unit)? = null,
        consume: (Sequence<String>) -> Unit,
    ) {
        var lastError: Throwable? = null
        for (attempt in 0 until 3) {
            coroutineContext.ensureActive()
            try {
                runInterruptible(Dispatchers.IO) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = timeoutMs
                        conn.readTimeout = timeoutMs
                        conn.instanceFollowRedirects = true
                        conn.useCaches = false
                        conn.setRequestProperty("Accept", "audio/x-mpegurl,text/plain,*/*")
                        conn.setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
                        val code = conn.responseCode
                        // A non-2xx status throws IllegalStateException, which is caught below and
                        // retried like a network error.
                        check(code in 200 until 300) { "Source HTTP $code" }
                        conn.inputStream.bufferedReader(Charsets.UTF_8).use { consume(it.lineSequence()) }
                    } finally {
                        conn.disconnect()
                    }
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastError = e
                if (attempt < 2) {
                    onRetryReset?.invoke()
                    delay(if (attempt == 0) 700L else 1400L)
                }
            }
        }
        throw lastError ?: IllegalStateException("Source connection failed")
    }

    /**
     * Throws JSONException when the text is not a JSON object; httpText has already done the
     * retries for network and status errors.
     */
    private suspend fun httpObject(url: String, timeoutMs: Int = 14000, attempts: Int = 3): JSONObject =
        JSONObject(httpText(url, timeoutMs, attempts))

    /**
     * Attempts are clamped to 1..3, with pauses of 500 ms and then 1000 ms. Example: attempts=2
     * retries once after 500 ms. The error body is read but still ends in an exception, as does a
     * blank body.
     */
    private suspend fun httpText(url: String, timeoutMs: Int = 14_000, attempts: Int = 3): String {
        var lastError: Throwable? = null
        repeat(attempts.coerceIn(1, 3)) { attempt ->
            coroutineContext.ensureActive()
            try {
                return runInterruptible(Dispatchers.IO) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = timeoutMs
                        conn.readTimeout = timeoutMs
                        conn.instanceFollowRedirects = true
                        conn.useCaches = false
                        conn.setRequestProperty("Accept", "application/json,text/plain,*/*")
                        conn.setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
                        val code = conn.responseCode
                        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                        val body = stream?.use { input ->
                            val reader = BufferedReader(InputStreamReader(input))
                            val out = StringBuilder()
                            val buffer = CharArray(16 * 1024)
                            while (true) {
                                // Checked before each 16 KB read so a cancelled runInterruptible
                                // stops between chunks.
                                if (Thread.currentThread().isInterrupted) throw InterruptedException("HTTP cancelled")
                                val n = reader.read(buffer)
                                if (n <= 0) break
                                out.appendRange(buffer, 0, n)
                            }
                            out.toString()
                        }.orEmpty()
                        if (code !in 200..299) throw IllegalStateException("Source HTTP $code")
                        if (body.isBlank()) throw IllegalStateException("Source returned an empty response")
                        body
                    } finally {
                        conn.disconnect()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                if (attempt < attempts.coerceIn(1, 3) - 1) delay(500L * (attempt + 1))
            }
        }
        throw lastError ?: IllegalStateException("Source connection failed")
    }

    private fun mergeProviderMovieMetadata(
        base: MediaContent,
        cached: MediaContent,
        authority: ExternalFieldAuthority = ExternalFieldAuthority(),
    ): MediaContent {
        // Rating order: a "Source" rating on base, then one on cached, then any base rating, then
        // cached. Example: base 6.5 from an external service and cached 7.0 "Source" give 7.0
        // "Source".
        val baseHasSourceRating = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        val cachedHasSourceRating = cached.rating != null && cached.ratingSource.equals("Source", ignoreCase = true)
        val mergedRating = when {
            baseHasSourceRating -> base.rating
            cachedHasSourceRating -> cached.rating
            else -> base.rating ?: cached.rating
        }
        val mergedRatingSource = when {
            baseHasSourceRating -> base.ratingSource
            cachedHasSourceRating -> cached.ratingSource
            base.rating != null -> base.ratingSource
            else -> cached.ratingSource
        }
        // A field flagged in authority keeps the base value; age rating, duration and trailer take
        // the cached value whenever it is present, and the poster is always the base one.
        return base.copy(
            overview = if (authority.overview) base.overview else cached.overview.ifBlank { base.overview },
            rating = mergedRating,
            ratingSource = mergedRatingSource,
            ageRating = cached.ageRating.ifBlank { base.ageRating },
            genres = if (authority.genres) base.genres else cached.genres.ifEmpty { base.genres },
            year = if (authority.year) base.year else cached.year ?: base.year,
            durationMinutes = cached.durationMinutes ?: base.durationMinutes,
            trailerUrl = cached.trailerUrl ?: base.trailerUrl,
            cast = if (authority.cast) base.cast else preferPhotoRichCast(base.cast, cached.cast),
            posterUrl = base.posterUrl,
            backdropUrl = if (authority.backdrop) base.backdropUrl else cached.backdropUrl ?: base.backdropUrl,
        )
    }

    /**
     * Unlike the movie merge, the provider's "Source" rating wins over the base one. Example: base
     * 7.0 "Source" and provider 7.4 "Source" give 7.4; only technical fields are touched.
     */
    internal fun mergeProviderSeriesTechnicalMetadata(
        base: MediaContent,
        provider: MediaContent,
    ): MediaContent {
        val providerHasSourceRating = provider.rating != null && provider.ratingSource.equals("Source", ignoreCase = true)
        val baseHasSourceRating = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        val mergedRating = when {
            providerHasSourceRating -> provider.rating
            baseHasSourceRating -> base.rating
            else -> base.rating ?: provider.rating
        }
        val mergedRatingSource = when {
            providerHasSourceRating -> provider.ratingSource
            baseHasSourceRating -> base.ratingSource
            base.rating != null -> base.ratingSource
            else -> provider.ratingSource
        }
        return base.copy(
            rating = mergedRating,
            ratingSource = mergedRatingSource,
            ageRating = provider.ageRating.ifBlank { base.ageRating },
            durationMinutes = provider.durationMinutes ?: base.durationMinutes,
            trailerUrl = provider.trailerUrl ?: base.trailerUrl,
            seasonCount = provider.seasonCount ?: base.seasonCount,
            episodeCount = provider.episodeCount ?: base.episodeCount,
        )
    }

    /**
     * Uses the same rating order as the technical merge and also merges descriptive fields,
     * keeping any field that authority marks.
     */
    private fun mergeProviderSeriesMetadata(
        base: MediaContent,
        provider: MediaContent,
        authority: ExternalFieldAuthority = ExternalFieldAuthority(),
    ): MediaContent {
        val providerHasSourceRating = provider.rating != null && provider.ratingSource.equals("Source", ignoreCase = true)
        val baseHasSourceRating = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        val mergedRating = when {
            providerHasSourceRating -> provider.rating
            baseHasSourceRating -> base.rating
            else -> base.rating ?: provider.rating
        }
        val mergedRatingSource = when {
            providerHasSourceRating -> provider.ratingSource
            baseHasSourceRating -> base.ratingSource
            base.rating != null -> base.ratingSource
            else -> provider.ratingSource
        }
        return base.copy(
            overview = if (authority.overview) base.overview else provider.overview.ifBlank { base.overview },
            rating = mergedRating,
            ratingSource = mergedRatingSource,
            ageRating = provider.ageRating.ifBlank { base.ageRating },
            genres = if (authority.genres) base.genres else provider.genres.ifEmpty { base.genres },
            year = if (authority.year) base.year else provider.year ?: base.year,
            durationMinutes = provider.durationMinutes ?: base.durationMinutes,
            trailerUrl = provider.trailerUrl ?: base.trailerUrl,
            cast = if (authority.cast) base.cast else preferPhotoRichCast(base.cast, provider.cast),
            seasonCount = provider.seasonCount ?: base.seasonCount,
            episodeCount = provider.episodeCount ?: base.episodeCount,
            posterUrl = base.posterUrl,
            backdropUrl = if (authority.backdrop) base.backdropUrl else provider.backdropUrl ?: base.backdropUrl,
        )
    }

    /**
     * Example: a base cast with photos and an incoming cast without photos keep the base; if
     * neither has photos, a non-empty incoming list wins.
     */
    private fun preferPhotoRichCast(
        base: List<CastMember>,
        incoming: List<CastMember>,
    ): List<CastMember> {
        val incomingHasPhoto = incoming.any { !it.photoUrl.isNullOrBlank() }
        val baseHasPhoto = base.any { !it.photoUrl.isNullOrBlank() }
        return when {
            incomingHasPhoto -> incoming
            baseHasPhoto -> base
            incoming.isNotEmpty() -> incoming
            else -> base
        }
    }


    /**
     * Percent and stage text passed to the progress callback; report clamps percent to 0..100
     * before building it.
     */
    data class SyncProgress(
        val percent: Int,
        val stage: String
    )

    /**
     * Categories, items and their counts, as built by a sync or by mergeScopedRefresh.
     */
    data class BuildResult(
        val categories: List<ContentCategory>,
        val items: List<MediaContent>,
        val summary: SyncSummary
    )

    /**
     * Each flag is true once an external value for that field has been seen for the media id and
     * language.
     */
    internal data class ExternalFieldAuthority(
        val overview: Boolean = false,
        val cast: Boolean = false,
        val genres: Boolean = false,
        val year: Boolean = false,
        val backdrop: Boolean = false
    )

    /**
     * Parsed episodes, the raw series info object, and a season count that is null when neither
     * listed nor derived seasons exist.
     */
    internal data class SeriesEpisodePayload(
        val episodes: List<MediaContent>,
        val info: JSONObject,
        val seasonCount: Int?
    )

    /**
     * Non-empty external values replace the base ones without any authority check; only a base
     * "Source" rating and the poster are kept.
     */
    private fun mergeExternalMovieMetadata(base: MediaContent, cached: MediaContent): MediaContent {
        val baseRatingIsSource = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        return base.copy(
            overview = cached.overview.ifBlank { base.overview },
            rating = if (baseRatingIsSource) base.rating else cached.rating ?: base.rating,
            ratingSource = if (baseRatingIsSource || cached.rating == null) base.ratingSource else cached.ratingSource,
            year = cached.year ?: base.year,
            genres = cached.genres.ifEmpty { base.genres },
            cast = cached.cast.ifEmpty { base.cast },
            posterUrl = base.posterUrl,
            backdropUrl = cached.backdropUrl ?: base.backdropUrl
        )
    }

    /**
     * Form encoding turns a space into '+', which suits query parameters.
     */
    private fun formEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Path segments need %20 instead of the form-encoded '+' for spaces.
    private fun encodePathSegment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Commas become decimal points. Example: "7,5" gives 7.5, while "0", a negative number or
     * "N/A" give null.
     */
    private fun parseRating(value: String): Double? {
        val rating = value.trim().replace(',', '.').toDoubleOrNull()
        return rating?.takeIf { it > 0.0 }
    }

    /**
     * Example: "Drama / Crime|Drama" gives ["Drama", "Crime"]; duplicates are removed
     * case-sensitively.
     */
    private fun splitGenres(value: String): List<String> =
        value.split(',', '/', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Takes the first 19xx or 20xx run of digits. Example: "Released 2015-06-01" gives 2015, while
     * "1899" gives null.
     */
    private fun parseYear(value: String): Int? =
        Regex("(19|20)\\d{2}").find(value)?.value?.toIntOrNull()

    /**
     * Plain numbers are seconds. Example: "5400" gives 90, "30" gives null because it rounds down
     * to 0, "01:45:00" gives 105, and "45:30" gives 45.
     */
    private fun durationMinutes(value: String): Int? {
        val raw = value.trim()
        val directSeconds = raw.toLongOrNull()
        if (directSeconds != null) {
            return (directSeconds / 60).toInt().takeIf { it > 0 }
        }

        val parts = raw.split(':').mapNotNull { it.toIntOrNull() }
        return when (parts.size) {
            2 -> parts[0]
            3 -> parts[0] * 60 + parts[1]
            else -> null
        }
    }

    /**
     * Blank input gives null, a value starting with "http" is kept, and a bare video id is
     * appended to the watch-page address.
     */
    private fun youtubeUrl(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("http", ignoreCase = true)) trimmed else "https://www.youtube.com/watch?v=$trimmed"
    }

    /**
     * backdrop_path may be a string, an array, or a string holding a JSON array. Example:
     * ["a.jpg","b.jpg"] gives "a.jpg", and an unparsable array text gives "".
     */
    private fun backdropFromInfo(info: JSONObject): String {
        val single = firstNonBlank(info.optString("backdrop"), info.optString("backdrop_path"))
        if (single.isNotBlank() && !single.startsWith("[")) return single
        val array = info.optJSONArray("backdrop_path") ?: runCatching {
            if (single.startsWith("[")) JSONArray(single) else null
        }.getOrNull()
        return array?.optString(0).orEmpty()
    }

    /**
     * Splits on commas and pipes and keeps at most the first 12 names, without photos.
     */
    private fun parseCast(value: String): List<CastMember> =
        value.split(',', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(12)
            .map { CastMember(it) }

    /**
     * Returns "" when every value is blank or none is given.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Example: 12.9 gives 12, "123" gives 123, and a missing key or unparsable text gives 0.
     */
    private fun JSONObject.optLongFlexible(key: String): Long {
        val value = opt(key) ?: return 0L
        return when (value) {
            is Number -> value.toLong()
            else -> value.toString().toLongOrNull() ?: 0L
        }
    }

    /**
     * Example: "2020" gives 2020, and a missing key or a JSON null gives null, because the null's
     * text is not a number.
     */
    private fun JSONObject.optIntFlexible(key: String): Int? {
        val value = opt(key) ?: return null
        return when (value) {
            is Number -> value.toInt()
            else -> value.toString().toIntOrNull()
        }
    }

    /**
     * Counts for the whole resulting library; expiry may be null.
     */
    data class SyncSummary(
        val categories: Int,
        val items: Int,
        val live: Int,
        val movies: Int,
        val series: Int,
        val expiresAtEpochSeconds: Long? = null,
        val fromCache: Boolean = false,
    )

    private class SyncDownloadedTask(
        private val source: SourceConfig,
        private val effectiveScope: ContentRefreshScope,
        private val onProgress: (suspend (SourceSyncManager.SyncProgress) -> Unit)?,
        private val sourceToken: SourceSession.Token,
    ) {
        /**
         * Progress from either sync path goes through report, so every stage message also checks
         * the source token.
         */
        suspend operator fun invoke(scope: CoroutineScope): SourceSyncManager.BuildResult =
            when (source.type) {
                SourceType.XTREAM -> SourceSyncManager.syncXtream(
                    source,
                    { progress, message ->
                        report(onProgress, sourceToken, progress, message)
                    },
                    effectiveScope,
                )
                SourceType.M3U -> SourceSyncManager.syncM3u(
                    source,
                    { progress, message ->
                        report(onProgress, sourceToken, progress, message)
                    },
                    effectiveScope,
                )
                SourceType.NONE -> error("No source configured")
            }
    }

    private class SaveCandidateCacheTask(
        private val appContext: Context,
        private val result: SourceSyncManager.BuildResult,
        private val syncedAtMs: Long,
        private val source: SourceConfig,
        private val sourceToken: SourceSession.Token,
    ) {
        /**
         * Writes the cache under the fingerprint of the source the sync ran for, not whatever
         * source is active when the job runs.
         */
        suspend operator fun invoke(scope: CoroutineScope) {
            // The save is skipped once the captured source session is no longer current.
            ContentRepository.saveCandidateCache(
                appContext,
                result.categories,
                result.items,
                syncedAtMs,
                source.stableSourceFingerprint(),
                { SourceSession.isCurrent(sourceToken) },
            )
        }
    }

    /**
     * Parses the playlist in one streaming pass, keeping only entries whose detected type is in
     * scope, and derives category and item ids from hashes so the same entry gets the same id on
     * every sync.
     */
    private suspend fun CoroutineScope.buildM3uResult(
        report: suspend (Int, String) -> Unit,
        source: SourceConfig,
        refreshScope: ContentRefreshScope
    ): SourceSyncManager.BuildResult {
        report(15, "Downloading playlist")
        val now = System.currentTimeMillis() / 1000L
        // Keyed by type and group name, so an "Action" group holding movies and one holding series
        // become two categories.
        val categoryAccumulator = mutableMapOf<Pair<ContentType, String>, String>()
        val rawItems = ArrayList<MediaContent>(32768)
        val seenItemIds = HashSet<String>(32768)
        // Atomic because the progress coroutine reads it while the parser writes it.
        val parsedEntries = AtomicInteger(0)

        report(55, "Parsing playlist")
        // The progress loop never ends by itself, so it must be cancelled below, or the enclosing
        // coroutineScope would never complete.
        val parseProgressJob = launch {
            reportParseProgress(parsedEntries, report)
        }

        var index = 0
        try {
            // The retry reset clears every accumulator and the index, so a retried download
            // rebuilds the result from scratch instead of adding to a partial one.
            SourceSyncManager.streamM3uLines(
                source.m3uUrl,
                timeoutMs = 18_000,
                onRetryReset = {
                    categoryAccumulator.clear()
                    rawItems.clear()
                    seenItemIds.clear()
                    parsedEntries.set(0)
                    index = 0
                },
                consume = { lines ->
                PlaylistParser.forEachM3u(lines) { entry ->
                    parsedEntries.incrementAndGet()
                    val type = SourceSyncManager.detectM3uType(entry.group, entry.url)
                    if (!refreshScope.includes(type)) {
                        return@forEachM3u
                    }

                    val categoryName = entry.group.ifBlank { "Other" }
                    val mapKey = type to categoryName
                    val categoryId = categoryAccumulator.getOrPut(mapKey) {
                        "m3u-${type.name.lowercase(Locale.US)}-cat-${SourceSyncManager.stableToken(categoryName)}"
                    }
                    // Example: the same URL and name twice give one item; the same URL with two
                    // names gives two items.
                    val stableEntryKey = type.name + "|" + entry.url.trim() + "|" + entry.name.trim()
                    val itemId = "m3u-${type.name.lowercase(Locale.US)}-${SourceSyncManager.stableToken(stableEntryKey)}"
                    // The index counts every in-scope entry, duplicates included; entry 0 gets now
                    // as its added time, and entries 0 to 39 are recent.
                    if (seenItemIds.add(itemId)) {
                        rawItems.add(
                            MediaContent(
                                id = itemId,
                                title = entry.name,
                                type = type,
                                serverCategoryId = categoryId,
                                addedAtEpochSeconds = now - index,
                                isRecentlyAdded = index < 40,
                                streamUrls = listOf(entry.url),
                                posterUrl = entry.logo,
                            )
                        )
                    }
                    index++
                }
            }
            )
        } finally {
            parseProgressJob.cancel()
        }

        report(88, "Indexing content")
        // One category per distinct type and group pair seen during parsing.
        val categories = categoryAccumulator.map { (key, categoryId) ->
            ContentCategory(
                id = categoryId,
                title = key.second,
                type = key.first,
                source = CategorySource.SERVER
            )
        }

        // Counts come from the deduplicated items of this download only; for a scoped refresh
        // mergeScopedRefresh recounts them.
        val summary = SourceSyncManager.SyncSummary(
            categories = categories.size,
            items = rawItems.size,
            live = rawItems.count { it.type == ContentType.CHANNEL },
            movies = rawItems.count { it.type == ContentType.MOVIE },
            series = rawItems.count { it.type == ContentType.SERIES },
            expiresAtEpochSeconds = source.expiresAtEpochSeconds
        )
        return SourceSyncManager.BuildResult(categories = categories, items = rawItems, summary = summary)
    }

    /**
     * Runs alongside a streaming source download while its rows are still being fed in. There is no
     * fixed total to map a real percentage to, so this reports a creeping percentage (55 -> 87)
     * driven by how many rows have been parsed so far. Runs until cancelled.
     */
    internal suspend inline fun reportParseProgress(parsedEntries: AtomicInteger, report: suspend (Int, String) -> Unit) {
        // Row-count thresholds and the percentage reported once each is reached.
        val tiers = intArrayOf(500, 2000, 6000, 12000, 20000, 30000, 45000, 60000, 80000, 100000)
        // Example: 7,000 parsed rows pass the 500, 2,000 and 6,000 tiers and report 66; a report
        // is sent only when the percent rises.
        val percents = intArrayOf(58, 61, 66, 71, 76, 80, 83, 85, 86, 87)
        var lastPercent = 55
        delay(900)
        while (true) {
            val n = parsedEntries.get()
            // Start at 55% and climb as rows arrive.
            var pct = 55
            tiers.forEachIndexed { index, threshold ->
                if (n >= threshold) pct = percents[index]
            }
            if (pct > lastPercent) {
                lastPercent = pct
                report(pct, "Parsing playlist • $n items")
            }
            delay(900)
        }
    }

    /**
     * Streams a top-level JSON array from the server and hands each parsed [JSONObject] to [consume]
     * as soon as it arrives, so rows are parsed while the download is still running.
     *
     * [wantedFields] controls how much of each object is read into a [JSONObject]. When non-null,
     * each object is read with [SourceSyncManager.readFilteredObject] limited to the named fields.
     * When null, every value is read as-is.
     */
    internal suspend fun streamJsonObjects(
        attempts: Int,
        lastError: Ref.ObjectRef<Throwable?>,
        onRetryReset: (() -> Unit)?,
        url: String,
        timeoutMs: Int,
        wantedFields: Set<String>?,
        consume: (JSONObject) -> Unit
    ) {
        // Needs a top-level JSON array; beginArray throws on anything else, and that is retried
        // like a network error.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                runInterruptible(Dispatchers.IO) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = timeoutMs
                        conn.readTimeout = timeoutMs
                        conn.instanceFollowRedirects = true
                        conn.useCaches = false
                        conn.setRequestProperty("Accept", "application/json,*/*")
                        conn.setRequestProperty("Accept-Encoding", "gzip")
                        conn.setRequestProperty("User-Agent", "SamplePlayer/1.2.0-beta18.2.36-remote-maintenance-rc")
                        val code = conn.responseCode
                        if (code !in 200..299) error("Source HTTP $code")
                        val rawBody = BufferedInputStream(conn.inputStream, 64 * 1024)
                        val encoding = conn.contentEncoding.orEmpty()
                        // Because Accept-Encoding is set explicitly, the body is decompressed here
                        // when the response says gzip.
                        val body = if (encoding.contains("gzip", ignoreCase = true)) GZIPInputStream(rawBody, 64 * 1024) else rawBody
                        JsonReader(InputStreamReader(body, Charsets.UTF_8)).use { reader ->
                            reader.beginArray()
                            while (reader.hasNext()) {
                                val item = if (wantedFields == null) {
                                    SourceSyncManager.readJsonValue(reader) as? JSONObject
                                } else {
                                    SourceSyncManager.readFilteredObject(reader, wantedFields)
                                }
                                if (item != null) consume(item)
                                // Checked after each element so cancellation through
                                // runInterruptible stops a long array part way.
                                if (Thread.currentThread().isInterrupted) throw InterruptedException("HTTP cancelled")
                            }
                            reader.endArray()
                        }
                    } finally {
                        conn.disconnect()
                    }
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastError.element = e
                if (attempt < attempts.coerceAtLeast(1) - 1) {
                    // Let the caller reset state from the failed attempt before retrying.
                    onRetryReset?.invoke()
                    // Pauses 500 ms after the first failure and 1000 ms after later ones; no pause
                    // follows the last attempt.
                    delay(if (attempt == 0) 500L else 1000L)
                }
            }
        }
        throw lastError.element ?: IllegalStateException("Source connection failed")
    }

    internal class SaveProviderDetailsCacheTask(
        private val context: Context,
        private val fetched: MediaContent,
    ) {
        fun execute() {
            // Writes the "provider" entry that ReadProviderDetailsCacheTask and
            // hydrateMovieMetadata read back.
            ContentRepository.saveMovieMetadataCache(context, fetched, "provider")
        }
    }

    internal class ReadProviderDetailsCacheTask(
        private val context: Context,
        private val mediaId: String,
    ) {
        fun execute(): MediaContent? {
            // Reads the same "provider" entry that SaveProviderDetailsCacheTask writes.
            return ContentRepository.readMovieMetadataCache(context, mediaId, "provider")
        }
    }

    internal class FetchProviderDetailsTask(
        private val effective: SourceConfig,
        private val mediaId: String,
        private val item: MediaContent,
    ) {
        suspend fun execute(): MediaContent {
            val credentials = XtreamCredentials(effective.baseUrl, effective.username, effective.password)
            return when {
                // Movies go to fetchProviderMovieDetails; series fetch the info object, where
                // provider values win and blank ones fall back to the item's; any other id returns
                // the item unchanged.
                mediaId.startsWith("xt-vod-") -> SourceSyncManager.fetchProviderMovieDetails(item, credentials)
                mediaId.startsWith("xt-series-") -> {
                    val seriesId = mediaId.removePrefix("xt-series-")
                    val url = "${credentials.playerApi("get_series_info")}&series_id=${SourceSyncManager.formEncode(seriesId)}"
                    val root = SourceSyncManager.httpObject(url)
                    val info = root.optJSONObject("info") ?: JSONObject()
                    item.copy(
                        overview = SourceSyncManager.firstNonBlank(info.optString("plot"), item.overview),
                        rating = SourceSyncManager.parseRating(info.optString("rating")) ?: item.rating,
                        ratingSource = if (SourceSyncManager.parseRating(info.optString("rating")) != null) "Source" else item.ratingSource,
                        ageRating = SourceSyncManager.firstNonBlank(info.optString("age"), info.optString("mpaa_rating"), item.ageRating),
                        genres = SourceSyncManager.splitGenres(SourceSyncManager.firstNonBlank(info.optString("genre"), item.genres.joinToString(","))),
                        year = SourceSyncManager.parseYear(SourceSyncManager.firstNonBlank(info.optString("releaseDate"), info.optString("releasedate"))) ?: item.year,
                        trailerUrl = SourceSyncManager.youtubeUrl(SourceSyncManager.firstNonBlank(info.optString("youtube_trailer"), item.trailerUrl.orEmpty())),
                        cast = SourceSyncManager.parseCast(info.optString("cast")).ifEmpty { item.cast },
                        seasonCount = root.optJSONArray("seasons")?.length()?.takeIf { it > 0 } ?: item.seasonCount,
                        posterUrl = item.posterUrl,
                        backdropUrl = SourceSyncManager.firstNonBlank(SourceSyncManager.backdropFromInfo(info), item.backdropUrl.orEmpty()).ifBlank { null },
                    )
                }
                else -> item
            }
        }
    }

    internal class SaveExternalMetadataCacheTask(
        private val context: Context,
        private val goldOnly: MediaContent,
        private val languageCode: String,
    ) {
        fun execute() {
            // Stored per language, so each language has its own external cache entry.
            ContentRepository.saveMovieMetadataCache(context, goldOnly, "external", languageCode)
        }
    }

    internal class ReadExternalMetadataCacheTask(
        private val context: Context,
        private val mediaId: String,
        private val languageCode: String,
    ) {
        fun execute(): MediaContent? {
            // Returns null unless the repository marks the entry authoritative.
            return if (ContentRepository.externalMetadataCacheIsGoldAuthoritative(context, mediaId, languageCode)) {
                ContentRepository.readMovieMetadataCache(context, mediaId, "external", languageCode)
            } else null
        }
    }

    internal class ExternalArtworkRepairCheckTask(
        private val context: Context,
        private val mediaId: String,
        private val languageCode: String,
    ) {
        fun execute(): Boolean {
            return ContentRepository.externalMovieArtworkNeedsRepair(context, mediaId, languageCode)
        }
    }

    private class LoadSeriesEpisodesTask(
        private val context: Context,
        private val seriesMediaId: String,
    ) {
        /**
         * Looks in memory first, then on disk, then on the network; only the network path waits
         * for a fetch.
         */
        suspend operator fun invoke(scope: CoroutineScope): Result<List<MediaContent>> =
            SourceSyncManager.runCatchingCancellable {
            val appContext = context.applicationContext
            val activeSource = ActivationStore.source(appContext)
            val sourceToken = SourceSession.capture(activeSource)

            // Runtime and disk cache hits return without fetching from the source.
            ContentRepository.episodesForSeries(seriesMediaId).takeIf { it.isNotEmpty() }?.let { cached ->
                return@runCatchingCancellable cached
            }
            val diskCache = ContentRepository.readEpisodesCacheData(appContext, seriesMediaId)
            // A missing or empty disk cache leads to a network fetch whose episodes are returned
            // directly.
            if (diskCache?.items.isNullOrEmpty()) {
                return@runCatchingCancellable SourceSyncManager.fetchAndPublishSeriesEpisodes(
                    appContext,
                    seriesMediaId,
                    activeSource,
                    sourceToken,
                )
            }

            val cached = diskCache!!.items
            // Cached episodes are added on the main thread before the method returns.
            withContext(Dispatchers.Main.immediate) {
                ContentRepository.addEpisodes(cached)
            }
            // Stale caches are refreshed; fresh caches written with an older version are rewritten.
            if (!diskCache.isFresh) {
                // A stale cache is returned at once and refreshed in the background; a fresh cache
                // with version below 2 is only rewritten.
                SourceSyncManager.scheduleSeriesEpisodeRefresh(appContext, seriesMediaId, activeSource)
            } else if (diskCache.cacheVersion < 2) {
                SourceSyncManager.backgroundScope.launch {
                    ContentRepository.saveEpisodesCache(
                        appContext,
                        seriesMediaId,
                        cached,
                        sourceToken.fingerprint,
                    )
                }
            }
            cached
        }
    }

    internal class SeriesEpisodeRefreshTask(
        private val context: Context,
        private val seriesMediaId: String,
        private val source: SourceConfig,
        private val sourceToken: SourceSession.Token,
    ) {
        suspend fun execute() {
            try {
                // Any failure other than cancellation is swallowed, so a failed background refresh
                // leaves the cached episodes in place.
                SourceSyncManager.fetchAndPublishSeriesEpisodes(context, seriesMediaId, source, sourceToken)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // Episode loading is best effort; cancellation is rethrown above.
            }
        }
    }

    internal suspend fun publishSeriesEpisodes(
        payload: SourceSyncManager.SeriesEpisodePayload
    ) {
        ContentRepository.addEpisodes(payload.episodes)
    }

    internal suspend fun saveSeriesEpisodesCache(
        sourceToken: SourceSession.Token,
        context: Context,
        seriesMediaId: String,
        payload: SourceSyncManager.SeriesEpisodePayload
    ) {
        // The write is skipped when the source changed after the episodes were fetched.
        if (SourceSession.isCurrent(sourceToken)) {
            ContentRepository.saveEpisodesCache(
                context,
                seriesMediaId,
                payload.episodes,
                sourceToken.fingerprint
            )
        }
    }

    internal suspend fun mergeSeriesEpisodeMetadata(
        sourceToken: SourceSession.Token,
        seriesMediaId: String,
        parent: MediaContent,
        providerParent: MediaContent
    ) {
        if (!SourceSession.isCurrent(sourceToken)) {
            return
        }

        // Checked before and again inside the lock, because the source may change while waiting
        // for it.
        SourceSyncManager.detailPublishMutex.withLock {
            if (!SourceSession.isCurrent(sourceToken)) {
                return@withLock
            }

            val currentParent = ContentRepository.find(seriesMediaId) ?: parent
            val mergedParent = SourceSyncManager.mergeProviderSeriesTechnicalMetadata(
                currentParent,
                providerParent
            )

            ContentRepository.updateItemAsync(
                mergedParent,
                {
                    SourceSession.isCurrent(sourceToken)
                }
            )
        }
    }

    internal suspend fun hydrateMovieBatch(
        batch: List<MediaContent>,
        context: Context,
        sourceToken: SourceSession.Token,
        credentials: XtreamCredentials
    ): List<MediaContent> = coroutineScope {
        // Both requests of a batch run at once on IO, and results keep the batch's order.
        batch.map { movie ->
            async(Dispatchers.IO) {
                hydrateMovieMetadata(
                    context = context,
                    movie = movie,
                    sourceToken = sourceToken,
                    credentials = credentials
                )
            }
        }.map { deferred ->
            deferred.await()
        }
    }

    internal suspend fun hydrateMovieMetadata(
        context: Context,
        movie: MediaContent,
        sourceToken: SourceSession.Token,
        credentials: XtreamCredentials
    ): MediaContent {
        currentCoroutineContext().ensureActive()

        // A cached provider entry is merged without authority flags and no network request is
        // made.
        ContentRepository.readMovieMetadataCache(
            context,
            movie.id,
            "provider"
        )?.let { technical ->
            return SourceSyncManager.mergeProviderMovieMetadata(
                movie,
                technical
            )
        }

        // A failed fetch returns the movie unchanged; the cache is written only when a new object
        // came back and the source is still current.
        return SourceSyncManager.runCatchingCancellable {
            SourceSyncManager.fetchProviderMovieDetails(
                movie,
                credentials
            )
        }.getOrNull()?.also { enriched ->
            if (enriched !== movie && SourceSession.isCurrent(sourceToken)) {
                ContentRepository.saveMovieMetadataCache(
                    context,
                    enriched,
                    "provider"
                )
            }
        } ?: movie
    }

    internal fun findMovieContent(
        mediaId: String
    ): MediaContent? {
        // A plain repository lookup; the caller filters by type and id prefix.
        return ContentRepository.find(mediaId)
    }
}
