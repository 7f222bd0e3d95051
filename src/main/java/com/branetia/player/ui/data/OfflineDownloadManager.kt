/*
 * Keeps a saved queue of offline video downloads and runs them one at a time on a background IO
 * scope. Each media id maps to an immutable Record in an insertion-ordered map. Every change
 * replaces the record and rewrites the whole map as a JSON array in shared preferences, and most
 * changes also bump the observable revision counter. Public calls first run initialize, which
 * loads saved records once and requeues interrupted work. enqueue, pause, resume and remove then
 * change states and call startNextQueued, and each job that ends starts the next QUEUED record.
 * Data streams into a .part file with HTTP Range resume and is renamed to the final path when
 * complete.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object OfflineDownloadManager {
    /**
     * PAUSED and COMPLETED make a running loop stop. QUEUED, DOWNLOADING and WAITING_FOR_NETWORK
     * count as active and are reset to QUEUED on startup. FAILED is set after 12 failed attempts,
     * or on load when a completed file has gone.
     */
    enum class State { QUEUED, DOWNLOADING, WAITING_FOR_NETWORK, PAUSED, COMPLETED, FAILED }
    /**
     * Records are never mutated; each change stores a copy. finalPath is the absolute target path,
     * and partial data lives beside it with a .part suffix.
     */
    data class Record(
        val mediaId: String,
        val title: String,
        val subtitle: String,
        val contentType: ContentType,
        val season: Int?,
        val episode: Int?,
        val posterUrl: String?,
        val remoteUrl: String,
        val finalPath: String,
        val state: State,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val error: String,
        val updatedAtMs: Long
    ) {
        /**
         * For example, 50,000,000 of 200,000,000 bytes gives 0.25. An unknown total of 0 gives 0,
         * and an overshoot is clamped to 1.
         */
        val progress: Float get() = if (totalBytes > 0L) (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
    }

    /**
     * Compose-observable counter used only as a change signal; readers call all or get again when
     * it moves.
     */
    var revision by mutableIntStateOf(0)
        private set

    private const val PREFS = "gold_offline_downloads_v1"
    private const val KEY_RECORDS = "records"
    /**
     * 192 MiB, which is 201,326,592 bytes. It is checked only in enqueue, against the usable space
     * of filesDir.
     */
    private const val MIN_FREE_BYTES = 192L * 1024L * 1024L
    /**
     * Progress is saved at most once per 2000 ms while streaming, so a 10-second transfer writes
     * preferences about five times rather than once per 128 KiB chunk.
     */
    private const val PERSIST_INTERVAL_MS = 2000L
    /**
     * SupervisorJob keeps one failed download job from cancelling the scope and every later job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Insertion order makes startNextQueued pick the earliest inserted QUEUED record. A
     * re-enqueued id keeps its original position. Every access happens under this object's
     * monitor.
     */
    private val records = LinkedHashMap<String, Record>()
    /**
     * Holds at most one active job, because startJob refuses to launch while any entry is active.
     * Entries are removed in the job's finally block.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * Stays null until initialize runs. load, persistLocked, startJob and ensureForegroundService
     * do nothing while it is null.
     */
    @Volatile private var appContext: Context? = null

    @Synchronized
    fun initialize(context: Context) {
        // Only the first call loads and requeues; later calls return immediately.
        if (appContext != null) return
        appContext = context.applicationContext
        load()
        // Downloads interrupted by process death are put back in the queue.
        records.values.filter { it.state == State.DOWNLOADING || it.state == State.QUEUED || it.state == State.WAITING_FOR_NETWORK }.forEach {
            // filter builds a separate list first, so writing into records inside forEach does not
            // change the collection being iterated.
            records[it.mediaId] = it.copy(state = State.QUEUED, error = "")
        }
        // Saving, starting a job and requesting the foreground service happen only when something
        // is queued after loading.
        if (records.values.any { it.state == State.QUEUED }) {
            persistLocked()
            startNextQueued()
            ensureForegroundService()
        }
    }

    @Synchronized
    fun all(context: Context): List<Record> {
        initialize(context)
        // Poster changes found here are saved but do not bump revision. The result is a new list,
        // newest updatedAtMs first.
        refreshPosterMetadataLocked()
        return records.values.sortedByDescending { it.updatedAtMs }
    }
    @Synchronized
    fun get(context: Context, mediaId: String): Record? { initialize(context); return records[mediaId] }
    fun state(context: Context, mediaId: String): State? = get(context, mediaId)?.state
    fun localFile(context: Context, mediaId: String): File? {
        val record = get(context, mediaId) ?: return null
        if (record.state != State.COMPLETED) return null
        // A COMPLETED record whose file was deleted or is empty yields null.
        return File(record.finalPath).takeIf { it.isFile && it.length() > 0L }
    }
    fun localUri(context: Context, mediaId: String): Uri? = localFile(context, mediaId)?.let(Uri::fromFile)

    /**
     * Returns true when the repository already knows the id. Otherwise it rebuilds a MediaContent
     * from a completed record with a non-empty file, so playback can find the item. It returns
     * false when the record is missing, not completed or its file is gone.
     */
    fun ensurePlaybackItem(context: Context, mediaId: String): Boolean {
        if (ContentRepository.find(mediaId) != null) return true
        val record = get(context, mediaId) ?: return false
        if (record.state != State.COMPLETED || localFile(context, mediaId) == null) return false
        ContentRepository.updateItem(
            MediaContent(
                id = record.mediaId,
                title = record.title,
                type = record.contentType,
                serverCategoryId = "offline",
                subtitle = record.subtitle,
                streamUrls = listOf(record.remoteUrl),
                season = record.season,
                episode = record.episode,
                posterUrl = record.posterUrl
            )
        )
        return true
    }

    @Synchronized
    fun enqueue(context: Context, item: MediaContent): Result<Unit> {
        initialize(context)
        // The checks run in this order, and each failure returns without touching records or
        // files.
        if (item.type == ContentType.CHANNEL) return Result.failure(IllegalArgumentException("Live channels cannot be downloaded"))
        val url = item.streamUrls.firstOrNull()?.trim().orEmpty()
        if (url.isBlank()) return Result.failure(IllegalArgumentException("No downloadable source"))
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            return Result.failure(IllegalArgumentException("Only HTTP/HTTPS VOD sources can be downloaded"))
        }
        val path = runCatching { Uri.parse(url).path.orEmpty().lowercase() }.getOrDefault("")
        if (path.endsWith(".m3u8") || path.endsWith(".mpd")) {
            return Result.failure(IllegalArgumentException("Adaptive manifest downloads are not supported in this build"))
        }
        val applicationContext = appContext ?: context.applicationContext
        if (applicationContext.filesDir.usableSpace < MIN_FREE_BYTES) return Result.failure(IllegalStateException("Low storage"))

        val existing = records[item.id]
        // A completed record whose file has vanished falls through and is rebuilt as QUEUED.
        if (existing?.state == State.COMPLETED && File(existing.finalPath).isFile) return Result.success(Unit)
        val dir = downloadDirectory(applicationContext)
        val ext = extensionFor(url)
        val finalFile = File(dir, "${safeName(item.id)}.$ext")
        val partial = partFile(finalFile)
        // Bytes already in the .part file are kept so the next job resumes with a Range request,
        // and the previously known total is carried over.
        val existingBytes = if (partial.isFile) partial.length() else 0L
        records[item.id] = Record(
            mediaId = item.id,
            title = item.title,
            subtitle = item.subtitle,
            contentType = item.type,
            season = item.season,
            episode = item.episode,
            posterUrl = resolvePosterUrl(item, item.posterUrl),
            remoteUrl = url,
            finalPath = finalFile.absolutePath,
            state = State.QUEUED,
            downloadedBytes = existingBytes,
            totalBytes = existing?.totalBytes ?: 0L,
            error = "",
            updatedAtMs = System.currentTimeMillis()
        )
        persistLocked()
        revision++
        startNextQueued()
        ensureForegroundService()
        return Result.success(Unit)
    }

    @Synchronized
    fun pause(context: Context, mediaId: String) {
        initialize(context)
        val record = records[mediaId] ?: return
        // Only active states can be paused; PAUSED, COMPLETED and FAILED records are left alone.
        if (record.state !in setOf(State.DOWNLOADING, State.QUEUED, State.WAITING_FOR_NETWORK)) return
        records[mediaId] = record.copy(state = State.PAUSED, updatedAtMs = System.currentTimeMillis())
        persistLocked(); revision++
        val job = jobs[mediaId]
        // A running job for this id is cancelled, and its finally block starts the next record.
        // With no job, this record was only waiting, so the next queued record is tried directly.
        if (job != null) job.cancel() else startNextQueued()
    }

    @Synchronized
    fun resume(context: Context, mediaId: String) {
        initialize(context)
        val record = records[mediaId] ?: return
        // Any state other than COMPLETED, including FAILED and PAUSED, is requeued with its error
        // cleared. The stored partial bytes are kept for Range resume.
        if (record.state == State.COMPLETED) return
        records[mediaId] = record.copy(state = State.QUEUED, error = "", updatedAtMs = System.currentTimeMillis())
        persistLocked(); revision++
        startNextQueued()
        ensureForegroundService()
    }

    @Synchronized
    fun retry(context: Context, mediaId: String) = resume(context, mediaId)

    @Synchronized
    fun remove(context: Context, mediaId: String) {
        initialize(context)
        val active = jobs[mediaId]
        // The job is cancelled first. Its loop then finds the record gone and returns, and its
        // finally block starts the next download.
        active?.cancel()
        val record = records.remove(mediaId) ?: return
        runCatching { File(record.finalPath).delete() }
        runCatching { partFile(File(record.finalPath)).delete() }
        // Both the final file and the .part file are deleted. Delete failures are ignored, and an
        // unknown id returns before anything is saved.
        persistLocked()
        revision++
        if (active == null) startNextQueued()
    }

    /** Cancels the jobs and drops the loaded records after a full local reset has emptied the preferences. */
    @Synchronized
    fun resetRuntime() { jobs.values.forEach { it.cancel() }; jobs.clear(); records.clear(); revision++ }

    /**
     * Does not call initialize, so before initialization it sees an empty map and returns false.
     */
    @Synchronized
    fun hasActiveDownloads(): Boolean = records.values.any { it.state == State.QUEUED || it.state == State.DOWNLOADING || it.state == State.WAITING_FOR_NETWORK }

    @Synchronized
    fun pauseAllForSystemTimeout(context: Context) {
        initialize(context)
        val ids = records.values.filter { it.state == State.QUEUED || it.state == State.DOWNLOADING || it.state == State.WAITING_FOR_NETWORK }.map { it.mediaId }
        // Removing the job here makes the removal in its finally block a no-op. The finally's
        // startNextQueued then finds nothing queued, because every active record is now PAUSED.
        ids.forEach { id -> records[id]?.let { records[id] = it.copy(state = State.PAUSED, error = "Paused by Android background limit", updatedAtMs = System.currentTimeMillis()) }; jobs.remove(id)?.cancel() }
        if (ids.isNotEmpty()) { persistLocked(); revision++ }
    }

    // Only one download runs at a time.
    @Synchronized
    private fun startNextQueued() {
        // Any active job blocks a new start, which is how the one-at-a-time rule is enforced.
        if (jobs.values.any { it.isActive }) return
        val next = records.values.firstOrNull { it.state == State.QUEUED } ?: return
        startJob(next.mediaId)
    }

    /**
     * The checks are repeated under the lock because startJob may be reached from a job's finally
     * block on another thread.
     */
    private fun startJob(mediaId: String) {
        val ctx = appContext ?: return
        synchronized(this) {
            if (jobs.values.any { it.isActive }) return
            val record = records[mediaId] ?: return
            if (record.state != State.QUEUED || jobs[mediaId]?.isActive == true) return
            // The job is launched LAZY and stored before start, so its finally block always finds
            // its own entry to remove.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // finally runs on success, failure and cancellation alike. It removes the entry
                // and then tries the next queued record.
                try { downloadLoop(ctx, mediaId) } finally { synchronized(this@OfflineDownloadManager) { jobs.remove(mediaId) }; startNextQueued() }
            }
            jobs[mediaId] = job; job.start()
        }
    }

    /**
     * Each pass re-reads the record and returns when it is missing, paused or completed. A missing
     * network waits 2.5 s per check without counting as a failure; only thrown errors count toward
     * the limit.
     */
    private suspend fun downloadLoop(context: Context, mediaId: String) {
        var backoffAttempts = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            val record = synchronized(this) { records[mediaId] } ?: return
            if (record.state == State.PAUSED || record.state == State.COMPLETED) return
            if (!networkAvailable(context)) {
                updateRecord(mediaId) { it.copy(state = State.WAITING_FOR_NETWORK, error = "Waiting for network", updatedAtMs = System.currentTimeMillis()) }
                delay(2500L)
                continue
            }
            // The caught CancellationException is the same JVM type that coroutine cancellation
            // and the Paused signal in downloadOne use. Both are rethrown, so they end the job
            // instead of counting as failures.
            try { downloadOne(record); return }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (t: Throwable) {
                backoffAttempts++
                val currentRecord = synchronized(this) { records[mediaId] } ?: return
                // A pause that arrives while a request fails keeps PAUSED instead of being
                // overwritten with a retry state.
                if (currentRecord.state == State.PAUSED) return
                // Give up after 12 failures; otherwise retry with a capped backoff.
                val permanent = backoffAttempts >= 12
                updateRecord(mediaId) { it.copy(state = if (permanent) State.FAILED else State.WAITING_FOR_NETWORK, error = t.message ?: if (permanent) "Download failed" else "Retrying…", updatedAtMs = System.currentTimeMillis()) }
                if (permanent) return
                // The delays are 1.5 s, 3 s, 4.5 s, then 6 s for every later attempt. The twelfth
                // failure marks the record FAILED, after about 57 s of waiting in total.
                delay((backoffAttempts.coerceAtMost(4) * 1500L).coerceAtMost(6000L))
            }
        }
    }

    private suspend fun downloadOne(recordAtStart: Record) {
        val finalFile = File(recordAtStart.finalPath)
        val partFile = partFile(finalFile)
        finalFile.parentFile?.mkdirs()
        // The resume offset is simply the current length of the .part file.
        var existing = if (partFile.isFile) partFile.length() else 0L
        var conn = openConnection(recordAtStart.remoteUrl, existing)
        var code = conn.responseCode
        // The server ignored the Range header, so the partial file is discarded and the download restarts.
        if (existing > 0L && code == HttpURLConnection.HTTP_OK) {
            runCatching { partFile.delete() }
            existing = 0L
            conn.disconnect()
            conn = openConnection(recordAtStart.remoteUrl, 0L)
            code = conn.responseCode
        }
        if (code !in 200..299) {
            // Up to 160 characters of the error body are attached, giving for example HTTP 404:
            // Not Found. The thrown error counts as a failed attempt.
            val message = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText().take(160) } }.getOrNull().orEmpty()
            conn.disconnect()
            throw IllegalStateException("HTTP $code" + if (message.isNotBlank()) ": $message" else "")
        }
        val contentType = conn.contentType.orEmpty().lowercase()
        // This catches manifests whose URL has no .m3u8 or .mpd extension, such as
        // application/vnd.apple.mpegurl or application/dash+xml.
        if (contentType.contains("mpegurl") || contentType.contains("dash+xml")) {
            conn.disconnect()
            throw IllegalArgumentException("Adaptive manifest downloads are not supported in this build")
        }
        val responseLength = conn.getHeaderFieldLong("Content-Length", -1L)
        // With 40,000,000 bytes on disk and a 206 with Content-Length 60,000,000, the total is
        // 100,000,000. A 200 uses its length directly. With no length, the stored total is used,
        // or 0 when the size is unknown.
        val total = if (responseLength > 0L && code == HttpURLConnection.HTTP_PARTIAL) existing + responseLength else if (responseLength > 0L) responseLength else synchronized(this) { records[recordAtStart.mediaId]?.totalBytes ?: 0L }
        updateRecord(recordAtStart.mediaId) { it.copy(state = State.DOWNLOADING, downloadedBytes = existing, totalBytes = total, error = "", updatedAtMs = System.currentTimeMillis()) }

        var written = existing
        var lastPersistAt = 0L
        // The output appends when resuming and truncates the .part file otherwise.
        conn.inputStream.buffered(128 * 1024).use { input ->
            BufferedOutputStream(FileOutputStream(partFile, existing > 0L), 128 * 1024).use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // A record removed mid-stream makes this return immediately, closing the
                    // streams without renaming the .part file.
                    val current = synchronized(this) { records[recordAtStart.mediaId] } ?: return
                    // Pause is checked between chunks. The CancellationException is rethrown by
                    // downloadLoop, and the .part file stays for a later resume.
                    if (current.state == State.PAUSED) throw CancellationException("Paused")
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    val now = System.currentTimeMillis()
                    // lastPersistAt starts at 0, so the first chunk is saved at once.
                    if (now - lastPersistAt >= PERSIST_INTERVAL_MS) {
                        lastPersistAt = now
                        updateRecord(recordAtStart.mediaId, bump = true) { it.copy(state = State.DOWNLOADING, downloadedBytes = written, totalBytes = total, updatedAtMs = now) }
                    }
                }
                output.flush()
            }
        }
        conn.disconnect()
        // A short body with a known total counts as a failure. The .part file is kept, so the
        // retry resumes from where it stopped.
        if (total > 0L && written < total) throw IllegalStateException("Incomplete download")
        if (finalFile.exists()) finalFile.delete()
        // When rename fails, the code copies the file and then deletes the .part file.
        if (!partFile.renameTo(finalFile)) { partFile.copyTo(finalFile, overwrite = true); partFile.delete() }
        // The recorded sizes come from the final file itself, not from the counted bytes.
        updateRecord(recordAtStart.mediaId) { it.copy(state = State.COMPLETED, downloadedBytes = finalFile.length(), totalBytes = finalFile.length(), error = "", updatedAtMs = System.currentTimeMillis()) }
    }

    // Redirects are followed manually so the Range header is kept on every hop.
    private fun openConnection(rawUrl: String, startByte: Long): HttpURLConnection {
        // Makes at most six requests. Each 3xx Location is resolved against the current URL, so
        // relative redirects work. The returned connection has already read its response code.
        var url = URL(rawUrl)
        repeat(6) {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false; requestMethod = "GET"
                setRequestProperty("User-Agent", "BraneTia/18.1")
                if (startByte > 0L) setRequestProperty("Range", "bytes=$startByte-")
            }
            val code = conn.responseCode
            if (code !in 300..399) return conn
            val location = conn.getHeaderField("Location"); conn.disconnect()
            if (location.isNullOrBlank()) throw IllegalStateException("Redirect without Location")
            url = URL(url, location)
        }
        throw IllegalStateException("Too many redirects")
    }

    @Synchronized
    private fun updateRecord(mediaId: String, bump: Boolean = true, transform: (Record) -> Record) {
        val current = records[mediaId] ?: return
        records[mediaId] = transform(current); persistLocked(); if (bump) revision++
    }

    // Episodes prefer the poster of their parent series, then their own poster or backdrop.
    private fun resolvePosterUrl(item: MediaContent?, storedUrl: String?): String? {
        // A category such as series_parent:abc makes the lookup use abc. A parent with no poster
        // falls through to the item's own poster, then its backdrop.
        if (item != null) {
            item.goldCategoryIds.firstOrNull { it.startsWith("series_parent:") }
                ?.removePrefix("series_parent:")
                ?.takeIf { it.isNotBlank() }
                ?.let { parentId -> ContentRepository.find(parentId)?.posterUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it } }
            item.posterUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            item.backdropUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // Reached when the item is unknown or has no usable image.
        return storedUrl?.trim()?.takeIf { it.isNotEmpty() }
    }

    @Synchronized
    private fun refreshPosterMetadataLocked() {
        var changed = false
        records.entries.toList().forEach { entry ->
            val resolved = resolvePosterUrl(ContentRepository.find(entry.key), entry.value.posterUrl)
            // Only a non-blank, different value replaces the stored poster, so a failed resolution
            // never clears it.
            if (!resolved.isNullOrBlank() && resolved != entry.value.posterUrl) {
                records[entry.key] = entry.value.copy(posterUrl = resolved)
                changed = true
            }
        }
        if (changed) persistLocked()
    }

    /**
     * Uses startForegroundService on Android O and later and startService before that. Any
     * exception from starting is swallowed.
     */
    private fun ensureForegroundService() { appContext?.let { ctx -> runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(Intent(ctx, OfflineDownloadService::class.java)) else ctx.startService(Intent(ctx, OfflineDownloadService::class.java)) } } }
    private fun networkAvailable(context: Context): Boolean {
        // A missing ConnectivityManager is treated as connected. No active network, or no
        // capabilities for it, counts as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    /**
     * The directory is created on every call if it is absent.
     */
    private fun downloadDirectory(context: Context) = File(context.filesDir, "offline_downloads").apply { mkdirs() }
    private fun partFile(final: File) = File(final.absolutePath + ".part")
    /**
     * The extension must be 2 to 5 letters or digits after the last dot. film.Final.MKV gives mkv,
     * file.tar.gz gives gz, and a path with no dot gives mp4.
     */
    private fun extensionFor(url: String): String = runCatching { Uri.parse(url).lastPathSegment.orEmpty() }.getOrDefault("")
        .substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{2,5}")) } ?: "mp4"
    /**
     * Ids are cut to 120 characters, and an empty id becomes download.
     */
    private fun safeName(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120).ifBlank { "download" }

    @Synchronized
    private fun load() {
        val ctx = appContext ?: return
        records.clear()
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RECORDS, null) ?: ""
        if (raw.isBlank()) return
        val array = try { JSONArray(raw) } catch (_: Throwable) { return }
        runCatching {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val id = o.optString("media_id")
                // The URL is stored through CacheCrypto. If revealResult fails, the result is
                // empty and the entry is skipped below.
                val remote = CacheCrypto.revealResult(ctx, o.optString("remote_url_secure")).getOrNull().orEmpty()
                val final = o.optString("final_path")
                // Entries without an id, a URL or a path are dropped. An unknown content type
                // becomes MOVIE, and an unknown state becomes PAUSED.
                if (id.isBlank() || remote.isBlank() || final.isBlank()) continue
                val record = Record(
                    mediaId = id, title = o.optString("title"), subtitle = o.optString("subtitle"),
                    contentType = runCatching { ContentType.valueOf(o.optString("content_type")) }.getOrDefault(ContentType.MOVIE),
                    season = if (o.has("season") && !o.isNull("season")) o.optInt("season") else null,
                    episode = if (o.has("episode") && !o.isNull("episode")) o.optInt("episode") else null,
                    posterUrl = o.optString("poster_url").takeIf { it.isNotBlank() }, remoteUrl = remote, finalPath = final,
                    state = runCatching { State.valueOf(o.optString("state")) }.getOrDefault(State.PAUSED),
                    downloadedBytes = o.optLong("downloaded_bytes", 0L), totalBytes = o.optLong("total_bytes", 0L),
                    error = o.optString("error"), updatedAtMs = o.optLong("updated_at", 0L)
                )
                // A completed entry whose file is gone loads as FAILED.
                records[id] = if (record.state == State.COMPLETED && !File(final).isFile) record.copy(state = State.FAILED, error = "Downloaded file is missing") else record
            }
        }
    }

    @Synchronized
    private fun persistLocked() {
        val ctx = appContext ?: return
        val array = JSONArray()
        records.values.forEach {
            array.put(JSONObject().apply {
                put("media_id", it.mediaId); put("title", it.title); put("subtitle", it.subtitle); put("content_type", it.contentType.name)
                // A null poster is stored as an empty string, which load turns back into null.
                put("season", it.season ?: JSONObject.NULL); put("episode", it.episode ?: JSONObject.NULL); put("poster_url", it.posterUrl ?: "")
                // If protectResult fails, an empty string is stored, and that record is dropped on
                // the next load.
                put("remote_url_secure", CacheCrypto.protectResult(ctx, it.remoteUrl).getOrDefault("")); put("final_path", it.finalPath)
                put("state", it.state.name); put("downloaded_bytes", it.downloadedBytes); put("total_bytes", it.totalBytes); put("error", it.error); put("updated_at", it.updatedAtMs)
            })
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_RECORDS, array.toString()).apply()
    }
}
