package com.branetia.player.ui.data

import android.util.JsonReader
import java.io.BufferedInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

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
                    // A non-2xx status throws, so it is recorded and retried like any other
                    // failure.
                    if (code !in 200..299) error("Source HTTP $code")
                    val rawBody = BufferedInputStream(conn.inputStream, 64 * 1024)
                    val encoding = conn.contentEncoding.orEmpty()
                    // The body is decompressed only when the response header says gzip.
                    val body = if (encoding.contains("gzip", ignoreCase = true)) GZIPInputStream(rawBody, 64 * 1024) else rawBody
                    JsonReader(InputStreamReader(body, Charsets.UTF_8)).use { reader ->
                        reader.beginArray()
                        while (reader.hasNext()) {
                            val item = if (wantedFields == null) {
                                SourceSyncManager.readJsonValue(reader) as? JSONObject
                            } else {
                                SourceSyncManager.readFilteredObject(reader, wantedFields)
                            }
                            // Rows from a failed attempt were already consumed, which is why
                            // onRetryReset runs before a retry. Null results are skipped.
                            if (item != null) consume(item)
                            // Cancelling interrupts this thread, but parsing buffered data may not
                            // notice, so this check stops the loop between rows.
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
            // Cancellation is rethrown rather than recorded, so a cancelled download never counts
            // as a failure or gets retried.
            throw e
        } catch (e: Throwable) {
            lastError.element = e
            // Retries only while attempts remain. Zero or negative attempts still run once.
            if (attempt < attempts.coerceAtLeast(1) - 1) {
                // Let the caller reset state from the failed attempt before retrying.
                onRetryReset?.invoke()
                // Waits 500 ms after the first failure and 1000 ms after later ones.
                delay(if (attempt == 0) 500L else 1000L)
            }
        }
    }
    // Reached only after every attempt has failed.
    throw lastError.element ?: IllegalStateException("Source connection failed")
}
