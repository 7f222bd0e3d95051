/*
 * Keeps per-profile resume positions in step between this device and a cloud profile shared by
 * linked devices. Local progress enters through queueProgress, which schedules one debounced push
 * per content key. Rows that can't be pushed wait in a JSON queue in shared preferences, which
 * flushPending sends in batches under flushMutex. Remote rows reach the in-memory remoteEntries
 * list through pull, restoreLinkedSession and fetchAndApplyMedia. The applyCached methods match
 * those rows to catalog items by normalized title, year, season and episode before writing through
 * PlaybackProgressStore. Keys built here carry a "profile:<id>|" prefix taken from ProfileScope,
 * and refreshProfile wipes the cache, queue and scheduled pushes when the link drops or the
 * profile changes.
 */
package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.CloudResumeEntry
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.deviceIdentity
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs resume positions across linked devices through the cloud, scoped per profile.
 * Remote entries only replace local resume points that are older than the remote ones.
 */
object CloudResumeStore {
    /**
     * Preferences file holding the pending queue as a JSON array, plus the link flag, profile id
     * and device count stored by refreshProfile.
     */
    private const val PREFS = "gold_cloud_resume_v1"
    private const val K_PENDING = "pending"
    private const val K_LINKED = "linked"
    private const val K_PROFILE = "profile_id"
    private const val K_DEVICE_COUNT = "device_count"
    /**
     * Five minutes; within this window pull skips the network unless forced.
     */
    private const val PULL_MIN_INTERVAL_MS = 5 * 60_000L
    /**
     * Cap on queued rows; putPending keeps only this many after sorting.
     */
    private const val MAX_PENDING = 120

    /**
     * SupervisorJob keeps one failed push job from cancelling the other scheduled pushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by flushPending and putPending, so their read-modify-write of the stored queue can't
     * interleave.
     */
    private val flushMutex = Mutex()
    /**
     * One scheduled push per content key; queueProgress cancels and replaces the entry on each
     * call, and refreshProfile cancels them all.
     */
    internal val pendingJobs = ConcurrentHashMap<String, Job>()
    /**
     * Set from the first context passed to any entry point and not replaced afterwards.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Rows from the last fetch, replaced as a whole list so readers see one snapshot; it may hold
     * rows of several profiles, which activeRows filters.
     */
    @Volatile private var remoteEntries: List<CloudResumeEntry> = emptyList()
    /**
     * Time of the last successful fetch; zero lets the next pull through at once.
     */
    @Volatile private var lastPullAtMs: Long = 0L

    fun initialize(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    /**
     * Reads the flag stored by the last successful refreshProfile; false before any refresh.
     */
    fun isLinked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_LINKED, false)

    fun profileId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_PROFILE, "").orEmpty()

    /**
     * Zero until a refresh stores the server's count.
     */
    fun linkedDeviceCount(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_DEVICE_COUNT, 0)

    /**
     * Asks the server for this device's link status and stores it. With no server answer the
     * stored flag is returned unchanged, so a device that was linked keeps acting as linked while
     * offline.
     */
    suspend fun refreshProfile(context: Context): Boolean {
        initialize(context)
        val identity = context.deviceIdentity()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previousProfile = prefs.getString(K_PROFILE, "").orEmpty()
        val wasLinked = prefs.getBoolean(K_LINKED, false)
        val status = GoldApiClient.cloudProfileStatus(identity.deviceId, identity.key) ?: return isLinked(context)
        // A first profile id after a blank one is not a change, so a device's first link keeps its
        // queued state.
        val profileChanged = previousProfile.isNotBlank() && previousProfile != status.profileId
        prefs.edit()
            .putBoolean(K_LINKED, status.linked)
            .putString(K_PROFILE, status.profileId)
            .putInt(K_DEVICE_COUNT, status.deviceCount)
            .apply()
        // On unlink or profile switch, drops cached entries, the pending queue, scheduled pushes
        // and push timestamps. This stops the previous profile's progress from being pushed or
        // applied under the new one. Resetting lastPullAtMs lets the next pull run without waiting
        // out the interval.
        // A device that was never linked keeps its queue for its first link.
        if ((wasLinked && !status.linked) || profileChanged) {
            remoteEntries = emptyList()
            lastPullAtMs = 0L
            writePending(context, emptyList())
            pendingJobs.values.forEach { it.cancel() }
            pendingJobs.clear()
            lastPushAtMs.clear()
        }
        return status.linked
    }

    /**
     * Refreshes the profile before fetching, so an unlink found here returns false after clearing
     * state; queued rows are flushed only after a successful fetch.
     */
    suspend fun pull(context: Context, force: Boolean = false): Boolean {
        initialize(context)
        val now = System.currentTimeMillis()
        // Inside the interval the stored link flag is returned with no network call; e.g. a pull
        // two minutes after the last one returns at once.
        if (!force && now - lastPullAtMs < PULL_MIN_INTERVAL_MS) return isLinked(context)
        if (!refreshProfile(context)) return false
        val identity = context.deviceIdentity()
        val rows = GoldApiClient.cloudFetchState(identity.deviceId, identity.key) ?: return false
        remoteEntries = rows
        // Set only after the fetch succeeded, so a failed fetch leaves the window open for the
        // next try.
        lastPullAtMs = now
        flushPending(context)
        return true
    }

    /**
     * Refreshes the linked profile, pulls the remote entries (backfilling local resume points when the cloud
     * has none) and applies the active profile's entries to the local resume points.
     */
    suspend fun restoreLinkedSession(context: Context): Boolean {
        initialize(context)
        if (!refreshProfile(context)) return false
        val identity = context.deviceIdentity()
        // A failed fetch counts here as an empty list, which also leads to the backfill below.
        val rows = GoldApiClient.cloudFetchState(identity.deviceId, identity.key).orEmpty()
        remoteEntries = rows
        lastPullAtMs = System.currentTimeMillis()
        // The backfill pushes local progress when the cloud returned no rows; remoteEntries stays
        // empty for the rest of this run.
        if (rows.isEmpty()) {
            backfillLocalResume(context)
        }
        // Only rows of the active profile are applied; a movie row needs its mediaId to resolve to
        // a MOVIE in the catalog.
        activeRows().forEach { row ->
            when (row.kind) {
                "movie" -> {
                    val movieId = row.mediaId.takeIf { it.isNotBlank() } ?: return@forEach
                    val movie = ContentRepository.find(movieId) ?: return@forEach
                    if (movie.type == ContentType.MOVIE) applyIfNewer(movie.id, row)
                }
                "episode" -> {
                    // An episode row first updates the parent series point, only if the parent is
                    // a SERIES, then the episode itself, tagged with the parent id when the
                    // episode is in the catalog.
                    val parentId = row.parentMediaId.takeIf { it.isNotBlank() }
                    val parent = parentId?.let { ContentRepository.find(it) }
                    if (parentId != null && parent?.type == ContentType.SERIES) applyIfNewer(parentId, row)

                    val episodeId = row.mediaId.takeIf { it.isNotBlank() } ?: return@forEach
                    ContentRepository.find(episodeId) ?: return@forEach
                    applyIfNewer(episodeId, row, parentSeriesId = parentId)
                }
            }
        }
        flushPending(context)
        return true
    }

    /**
     * Seeds an empty cloud with up to 40 local resume points, one per content key. Movies map
     * directly; other items need a stored parentSeriesId, and items missing from the catalog are
     * skipped. cloudEntryFor stamps each entry with the current time.
     */
    private suspend fun backfillLocalResume(context: Context) {
        val identity = context.deviceIdentity()
        val rows = PlaybackProgressStore.all()
            .asSequence()
            .sortedWith(BackfillLocalResumeDescComparator<Unit>())
            .mapNotNull { (mediaId, snapshot) ->
                val item = ContentRepository.find(mediaId) ?: return@mapNotNull null
                when (item.type) {
                    ContentType.MOVIE -> cloudEntryFor(mediaId, snapshot.positionMs, snapshot.durationMs, null)
                    else -> {
                        val parentId = snapshot.parentSeriesId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                        cloudEntryFor(mediaId, snapshot.positionMs, snapshot.durationMs, parentId)
                    }
                }
            }
            .distinctBy { it.contentKey }
            .take(40)
            .toList()
        if (rows.isEmpty()) return
        val pushed = GoldApiClient.cloudPushStateBatch(identity.deviceId, identity.key, rows)
        // A successful batch records push times, so queueProgress debounces these keys; a failed
        // batch moves the rows into the pending queue and tries a flush at once.
        if (pushed) {
            val now = System.currentTimeMillis()
            rows.forEach { lastPushAtMs[it.contentKey] = now }
        } else {
            rows.forEach { putPending(context, it) }
            flushPending(context)
        }
    }

    /** A link code for this device's cloud profile, with its expiry in epoch seconds, or null. */
    suspend fun createLinkCode(context: Context, deviceId: String, deviceKey: String): Pair<String, Long>? {
        initialize(context)
        val link = GoldApiClient.cloudCreateLinkCode(deviceId, deviceKey) ?: return null
        return link.code to link.expiresAtEpochSeconds
    }

    /** Joins the cloud profile of the device that made the code, then restores its session here. */
    suspend fun joinWithCode(context: Context, deviceId: String, deviceKey: String, code: String): Boolean {
        initialize(context)
        // Stops unless the server reports the device as linked after the join.
        GoldApiClient.cloudJoinProfile(deviceId, deviceKey, code)?.takeIf { it.linked } ?: return false
        return restoreLinkedSession(context)
    }

    /** Pulls the cloud rows now, without waiting out the pull interval. */
    suspend fun manualPull(context: Context, deviceId: String, deviceKey: String): Boolean = pull(context, force = true)

    fun onCatalogPublished() {
    }

    /**
     * Fetches one item's row from the server instead of the cached list, merges it into
     * remoteEntries and applies it. An unlinked device gets one refresh first; channels and
     * unknown ids return false.
     */
    suspend fun fetchAndApplyMedia(context: Context, mediaId: String): Boolean {
        initialize(context)
        if (!isLinked(context) && !refreshProfile(context)) return false
        val item = ContentRepository.find(mediaId) ?: return false
        if (item.type == ContentType.CHANNEL) return false
        val identity = context.deviceIdentity()
        // Episodes carry their series id as a category id with the "series_parent:" prefix; e.g.
        // "series_parent:s42" gives "s42".
        val parentId = item.goldCategoryIds.find { it.startsWith("series_parent:") }
            ?.removePrefix("series_parent:")
            ?.takeIf { it.isNotBlank() }
        // Episodes and movies are looked up by exact key, series by the prefix shared by their
        // episode keys. For profile "p1", each lookup is retried under the unprefixed key.
        val row = when {
            parentId != null && item.season != null && item.episode != null -> {
                val parent = ContentRepository.find(parentId)
                // The series title falls back to the episode subtitle when the parent is missing
                // or untitled.
                val seriesTitle = parent?.title.orEmpty().ifBlank { item.subtitle }
                if (seriesTitle.isBlank()) return false
                fetchExactWithLegacyP1Fallback(
                    identity.deviceId,
                    identity.key,
                    episodeCloudKey(seriesTitle, parent?.year ?: item.year, item.season, item.episode)
                )
            }
            item.type == ContentType.MOVIE -> fetchExactWithLegacyP1Fallback(
                identity.deviceId,
                identity.key,
                movieCloudKey(item.title, item.year)
            )
            item.type == ContentType.SERIES -> {
                fetchSeriesWithLegacyP1Fallback(
                    identity.deviceId,
                    identity.key,
                    seriesCloudPrefix(item.title, item.year)
                )
            }
            else -> null
        } ?: return false
        mergeRemote(row)
        // An episode row updates both the episode and its parent series.
        if (parentId != null && row.kind == "episode") {
            applyIfNewer(item.id, row, parentId)
            applyIfNewer(parentId, row)
        } else if (item.type == ContentType.SERIES && row.kind == "episode") {
            applyIfNewer(item.id, row)
        } else {
            applyIfNewer(item.id, row)
        }
        return true
    }

    /**
     * Applies the newest matching entry from the last pull to the local resume point of this item.
     */
    fun applyCachedToMedia(mediaId: String) {
        // Uses only the cached rows, with no network call. Matching goes by normalized title and
        // compatible year rather than media id, so a row pushed by another device with other ids
        // still applies.
        val item = ContentRepository.find(mediaId) ?: return
        val rows = activeRows()
        if (rows.isEmpty()) return

        val parentId = item.goldCategoryIds.find { it.startsWith("series_parent:") }
            ?.removePrefix("series_parent:")
            ?.takeIf { it.isNotBlank() }

        // Episodes match on season, episode, series title and year; the newest such row updates
        // both the episode and its series.
        if (parentId != null && item.season != null && item.episode != null) {
            val parent = ContentRepository.find(parentId)
            val seriesTitle = parent?.title.orEmpty().ifBlank { item.subtitle }
            val row = rows
                .asSequence()
                .filter { it.kind == "episode" && it.season == item.season && it.episode == item.episode }
                .filter { sameTitle(seriesTitle, it.seriesTitle) && compatibleYear(parent?.year ?: item.year, it.year) }
                .maxByOrNull { it.updatedAtMs }
            if (row != null) {
                applyIfNewer(item.id, row, parentId)
                applyIfNewer(parentId, row)
            }
            return
        }

        when (item.type) {
            ContentType.MOVIE -> {
                val row = rows.asSequence()
                    .filter { it.kind == "movie" && sameTitle(item.title, it.title) && compatibleYear(item.year, it.year) }
                    .maxByOrNull { it.updatedAtMs }
                if (row != null) applyIfNewer(item.id, row)
            }
            // A series takes the newest episode row of any season, so its point follows the most
            // recently updated episode row.
            ContentType.SERIES -> {
                val row = rows.asSequence()
                    .filter { it.kind == "episode" && sameTitle(item.title, it.seriesTitle) && compatibleYear(item.year, it.year) }
                    .maxByOrNull { it.updatedAtMs }
                if (row != null) applyIfNewer(item.id, row)
            }
            ContentType.CHANNEL -> Unit
        }
    }

    /**
     * Applies cached rows to a loaded episode list of one series. Each matching row whose season
     * and episode occur in the list updates that episode and the series. The series point ends on
     * the newest of them, since applyIfNewer skips older rows.
     */
    fun applyCachedToEpisodes(seriesId: String, episodes: List<MediaContent>) {
        if (episodes.isEmpty()) return
        val rows = activeRows()
        if (rows.isEmpty()) return
        val series = ContentRepository.find(seriesId) ?: return
        val candidates = rows.filter {
            it.kind == "episode" &&
                sameTitle(series.title, it.seriesTitle) &&
                compatibleYear(series.year, it.year)
        }
        candidates.forEach { row ->
            val episode = episodes.find { it.season == row.season && it.episode == row.episode } ?: return@forEach
            applyIfNewer(episode.id, row, seriesId)
            applyIfNewer(seriesId, row)
        }
    }

    /**
     * Records a playback position for cloud sync. Zero or negative durations and negative
     * positions are dropped. Items cloudEntryFor can't key are ignored: unknown ids, non-movies
     * without a parent series, and episodes lacking a season or episode.
     */
    fun queueProgress(
        context: Context,
        mediaId: String,
        positionMs: Long,
        durationMs: Long,
        parentSeriesId: String? = null,
        urgent: Boolean = false
    ) {
        if (durationMs <= 0 || positionMs < 0) return
        initialize(context)
        val row = cloudEntryFor(mediaId, positionMs, durationMs, parentSeriesId) ?: return
        // An unlinked device hands the row to queueProgressNow on the background scope, with no
        // debounce.
        if (!isLinked(context)) {
            val app = context.applicationContext
            scope.launch { queueProgressNow(app, row) }
            return
        }
        // Cancelling the earlier job for this key leaves only the latest position scheduled after
        // rapid calls.
        pendingJobs.remove(row.contentKey)?.cancel()
        val now = System.currentTimeMillis()
        val lastPush = lastPushAtMs[row.contentKey] ?: 0L
        // Debounce: pushes of the same entry are spaced about 30 s apart unless urgent.
        val delayMs = when {
            urgent -> 250L
            // E.g. a last push 10 s ago gives 30 000 − 10 000 = 20 000 ms; one 45 s ago gives a
            // negative value, raised to 500 ms.
            lastPush > 0L -> (30_000L - (now - lastPush)).coerceAtLeast(500L)
            else -> 500L
        }
        // The application context is captured so the launched job does not hold the caller's
        // context.
        val app = context.applicationContext
        val job = scope.launch { queueProgressAfterDelay(app, row, delayMs) }
        pendingJobs[row.contentKey] = job
    }

    /**
     * Pushes up to 40 queued rows, ordered by FlushPendingDescComparator, and returns true only
     * when the queue is empty afterwards. With 50 queued rows a successful batch leaves 10 and
     * returns false, so callers may flush again.
     */
    suspend fun flushPending(context: Context): Boolean = flushMutex.withLock {
        // An unlinked device refreshes once; if it is still unlinked nothing is sent and the queue
        // stays.
        if (!isLinked(context) && !refreshProfile(context)) return@withLock false
        val identity = context.deviceIdentity()
        val pending = readPending(context).toMutableMap()
        if (pending.isEmpty()) return@withLock true
        val rows = pending.values.sortedWith(FlushPendingDescComparator<Unit>()).take(40)
        val batchOk = GoldApiClient.cloudPushStateBatch(identity.deviceId, identity.key, rows)
        if (batchOk) {
            val now = System.currentTimeMillis()
            rows.forEach {
                pending.remove(it.contentKey)
                lastPushAtMs[it.contentKey] = now
            }
            writePending(context, pending.values.toList())
            return@withLock pending.isEmpty()
        }
        // When the batch fails each row is tried alone; successes leave the queue, failures stay
        // for the next flush.
        var anyOk = false
        rows.sortedWith(FlushPendingAscComparator<Unit>()).forEach { row ->
            val ok = GoldApiClient.cloudPushState(identity.deviceId, identity.key, row)
            if (ok) {
                pending.remove(row.contentKey)
                lastPushAtMs[row.contentKey] = System.currentTimeMillis()
                anyOk = true
            }
        }
        // The queue is rewritten only if some row went out, which saves a write when every push
        // failed.
        if (anyOk) writePending(context, pending.values.toList())
        pending.isEmpty()
    }

    fun onUserProfileChanged() {
        CloudLiveOrderStore.onProfileChanged()
    }

    /**
     * Time of the last successful push per content key, read by queueProgress for debounce and
     * cleared by refreshProfile on unlink or profile switch.
     */
    private val lastPushAtMs = ConcurrentHashMap<String, Long>()

    /**
     * Writes the row into the local store only when there is no local point or the local one is
     * strictly older. Equal timestamps keep the local point, so reapplying the same row changes
     * nothing.
     */
    private fun applyIfNewer(localId: String, row: CloudResumeEntry, parentSeriesId: String? = null) {
        val local = PlaybackProgressStore.get(localId)
        if (local != null && local.updatedAtMs >= row.updatedAtMs) return
        PlaybackProgressStore.saveCloudSnapshot(
            mediaId = localId,
            positionMs = row.positionMs,
            durationMs = row.durationMs,
            updatedAtMs = row.updatedAtMs,
            parentSeriesId = parentSeriesId,
        )
    }

    /**
     * Builds the prefixed cloud row for an item. With a parent series id the row is an episode
     * keyed on series title, year, season and episode; without one, only movies are keyed. The
     * position is capped at the duration, and updatedAtMs is the current time.
     */
    private fun cloudEntryFor(
        mediaId: String,
        positionMs: Long,
        durationMs: Long,
        parentSeriesId: String?
    ): CloudResumeEntry? {
        val item = ContentRepository.find(mediaId) ?: return null
        val now = System.currentTimeMillis()
        val base = if (!parentSeriesId.isNullOrBlank()) {
            val parent = ContentRepository.find(parentSeriesId)
            val seriesTitle = parent?.title.orEmpty().ifBlank { item.subtitle }
            if (seriesTitle.isBlank() || item.season == null || item.episode == null) return null
            val year = parent?.year ?: item.year
            // E.g. series "Lost (2004)" with year 2004, season 1, episode 3 gives
            // "episode|lost|y2004|s1|e3"; a missing year drops the "|y" part.
            val key = buildString {
                append("episode|")
                append(normalize(seriesTitle))
                year?.let { append("|y").append(it) }
                append("|s").append(item.season)
                append("|e").append(item.episode)
            }
            CloudResumeEntry(
                contentKey = key,
                kind = "episode",
                title = item.title,
                seriesTitle = seriesTitle,
                year = year,
                season = item.season,
                episode = item.episode,
                mediaId = item.id,
                parentMediaId = parentSeriesId,
                positionMs = positionMs.coerceAtMost(durationMs),
                durationMs = durationMs,
                updatedAtMs = now,
            )
        } else {
            if (item.type != ContentType.MOVIE) return null
            val key = buildString {
                append("movie|")
                append(normalize(item.title))
                item.year?.let { append("|y").append(it) }
            }
            CloudResumeEntry(
                contentKey = key,
                kind = "movie",
                title = item.title,
                seriesTitle = "",
                year = item.year,
                season = null,
                episode = null,
                mediaId = item.id,
                parentMediaId = "",
                positionMs = positionMs.coerceAtMost(durationMs),
                durationMs = durationMs,
                updatedAtMs = now,
            )
        }
        // The profile prefix is added last; e.g. with active profile p2, "profile:p2|" is joined
        // to "movie|amelie|y2001".
        return CloudResumeEntry(
            contentKey = profileCloudPrefix() + base.contentKey,
            kind = base.kind,
            title = base.title,
            seriesTitle = base.seriesTitle,
            year = base.year,
            season = base.season,
            episode = base.episode,
            mediaId = base.mediaId,
            parentMediaId = base.parentMediaId,
            positionMs = base.positionMs,
            durationMs = base.durationMs,
            updatedAtMs = base.updatedAtMs,
        )
    }

    /**
     * Tries the profile-scoped key first. Only when that misses and the active profile is "p1"
     * does it retry with the prefix stripped, which matches rows stored without a profile prefix.
     */
    private suspend fun fetchExactWithLegacyP1Fallback(
        deviceId: String,
        deviceKey: String,
        scopedKey: String,
    ): CloudResumeEntry? {
        val scoped = GoldApiClient.cloudFetchContentState(deviceId, deviceKey, contentKey = scopedKey)
        if (scoped != null) return scoped
        if (ProfileScope.current() != "p1") return null
        val legacyKey = scopedKey.removePrefix(profileCloudPrefix())
        // Skips the retry when there was no prefix to strip, since it would repeat the same
        // request.
        if (legacyKey == scopedKey || legacyKey.isBlank()) return null
        return GoldApiClient.cloudFetchContentState(deviceId, deviceKey, contentKey = legacyKey)
    }

    private suspend fun fetchSeriesWithLegacyP1Fallback(
        deviceId: String,
        deviceKey: String,
        scopedPrefix: String,
    ): CloudResumeEntry? {
        val scoped = GoldApiClient.cloudFetchContentState(deviceId, deviceKey, seriesPrefix = scopedPrefix)
        if (scoped != null) return scoped
        if (ProfileScope.current() != "p1") return null
        val legacyPrefix = scopedPrefix.removePrefix(profileCloudPrefix())
        if (legacyPrefix == scopedPrefix || legacyPrefix.isBlank()) return null
        return GoldApiClient.cloudFetchContentState(deviceId, deviceKey, seriesPrefix = legacyPrefix)
    }

    /**
     * Puts the row at the front, drops any other row with the same key and caps the cache at 80
     * rows.
     */
    private fun mergeRemote(row: CloudResumeEntry) {
        val list = remoteEntries.filter { it.contentKey != row.contentKey }.let { listOf(row) + it }
        remoteEntries = list.take(80)
    }

    private fun movieCloudKey(title: String, year: Int?): String = buildString {
        append(profileCloudPrefix())
        append("movie|")
        append(normalize(title))
        year?.let { append("|y").append(it) }
    }

    /**
     * Same layout as the episode keys built in cloudEntryFor; a null season or episode becomes 0.
     */
    private fun episodeCloudKey(seriesTitle: String, year: Int?, season: Int?, episode: Int?): String = buildString {
        append(profileCloudPrefix())
        append("episode|")
        append(normalize(seriesTitle))
        year?.let { append("|y").append(it) }
        append("|s").append(season ?: 0)
        append("|e").append(episode ?: 0)
    }

    /**
     * Ends at "|s" so it prefixes every episode key of that title and year; e.g.
     * "profile:p2|episode|lost|y2004|s" matches "…|s1|e3".
     */
    private fun seriesCloudPrefix(seriesTitle: String, year: Int?): String = buildString {
        append(profileCloudPrefix())
        append("episode|")
        append(normalize(seriesTitle))
        year?.let { append("|y").append(it) }
        append("|s")
    }

    /**
     * Keeps rows of the active profile. Under p2, "profile:p2|movie|x" stays while
     * "profile:p1|movie|x" and the unprefixed "movie|x" go; under p1, unprefixed rows stay as
     * well.
     */
    private fun activeRows(): List<CloudResumeEntry> {
        val active = ProfileScope.current()
        val marker = "profile:$active|"
        return remoteEntries.filter { entry ->
            when {
                entry.contentKey.startsWith(marker) -> true
                entry.contentKey.startsWith("profile:") -> false
                else -> active == "p1"
            }
        }
    }

    private fun profileCloudPrefix(): String = "profile:${ProfileScope.current()}|"

    /**
     * A missing year on either side matches any year.
     */
    private fun compatibleYear(local: Int?, remote: Int?): Boolean =
        local == null || remote == null || local == remote

    private fun sameTitle(left: String, right: String): Boolean = normalize(left) == normalize(right)

    /**
     * Folds a title for keys and matching. A bracketed four-digit year starting 19 or 20 is
     * removed, the text is lowercased and stripped of accents, and each run of other characters
     * becomes one space. E.g. "Amélie (2001)" becomes "amelie".
     */
    private fun normalize(raw: String): String {
        val withoutYear = raw.replace(Regex("[\\[(]\\s*(?:19|20)\\d{2}\\s*[\\])]"), " ")
        val lower = withoutYear.lowercase(Locale.ROOT)
        val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFKD)
        val withoutAccents = decomposed.replace(Regex("\\p{M}+"), "")
        return withoutAccents
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** Takes the flush mutex, so a flush waiting on the network can't write this row away. */
    internal suspend fun putPending(context: Context, row: CloudResumeEntry) = flushMutex.withLock {
        val pending = readPending(context).toMutableMap()
        val current = pending[row.contentKey]
        // A row replaces a queued one with the same key only if it is at least as new, so a late
        // older write can't undo a newer position.
        if (current == null || row.updatedAtMs >= current.updatedAtMs) {
            pending[row.contentKey] = row
        }
        // After merging, the queue is cut to MAX_PENDING rows in PutPendingDescComparator order.
        val trimmed = pending.values
            .sortedWith(PutPendingDescComparator<Unit>())
            .take(MAX_PENDING)
        writePending(context, trimmed)
    }

    /**
     * Parses the queue keyed by content key. A later duplicate key wins, objects without a key are
     * skipped and unparsable JSON gives an empty map.
     */
    private fun readPending(context: Context): Map<String, CloudResumeEntry> = runCatching {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_PENDING, "[]").orEmpty()
        val arr = JSONArray(raw.ifBlank { "[]" })
        buildMap {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val row = entryFromJson(obj) ?: continue
                put(row.contentKey, row)
            }
        }
    }.getOrDefault(emptyMap())

    /**
     * Replaces the whole stored queue; apply() commits the write asynchronously.
     */
    private fun writePending(context: Context, rows: List<CloudResumeEntry>) {
        val arr = JSONArray()
        rows.forEach { row -> arr.put(entryToJson(row)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(K_PENDING, arr.toString())
            .apply()
    }

    private fun entryToJson(row: CloudResumeEntry): JSONObject = JSONObject().apply {
        put("content_key", row.contentKey)
        put("kind", row.kind)
        put("title", row.title)
        put("series_title", row.seriesTitle)
        // A null year, season or episode is left out of the JSON and reads back as null.
        row.year?.let { put("year", it) }
        row.season?.let { put("season", it) }
        row.episode?.let { put("episode", it) }
        put("media_id", row.mediaId)
        put("parent_media_id", row.parentMediaId)
        put("position_ms", row.positionMs)
        put("duration_ms", row.durationMs)
        put("updated_at_ms", row.updatedAtMs)
    }

    private fun entryFromJson(o: JSONObject): CloudResumeEntry? {
        val key = o.optString("content_key").trim()
        if (key.isBlank()) return null
        return CloudResumeEntry(
            contentKey = key,
            kind = o.optString("kind"),
            title = o.optString("title"),
            seriesTitle = o.optString("series_title"),
            year = o.optInt("year", 0).takeIf { it > 0 },
            season = o.optInt("season", -1).takeIf { it >= 0 },
            episode = o.optInt("episode", -1).takeIf { it >= 0 },
            mediaId = o.optString("media_id"),
            parentMediaId = o.optString("parent_media_id"),
            positionMs = o.optLong("position_ms", 0L).coerceAtLeast(0L),
            durationMs = o.optLong("duration_ms", 0L).coerceAtLeast(0L),
            updatedAtMs = o.optLong("updated_at_ms", 0L).coerceAtLeast(0L),
        )
    }
}
