package com.branetia.player.ui.data

import android.util.JsonReader
import android.util.JsonToken
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONObject

object SourceSyncManager {

    // Reads the next value from the reader as an org.json value; numbers become Long or Double
    // when they parse, otherwise the raw text is kept.
    internal fun readJsonValue(reader: JsonReader): Any? = when (reader.peek()) {
        JsonToken.STRING -> reader.nextString()
        JsonToken.NUMBER -> {
            val raw = reader.nextString()
            // "42" becomes Long 42 and "1.5" becomes Double 1.5; "99999999999999999999" overflows
            // Long and becomes Double 1.0E20.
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
                // JSONObject.put with null removes the key, so skipped values are stored as
                // JSONObject.NULL to keep the name.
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
                // The blocking connect and read run here so that cancelling the coroutine
                // interrupts them.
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
                        // A non-2xx status throws, so it is retried like any other failure.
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
                    // Lets the caller discard lines already consumed from a failed attempt, since
                    // the next attempt replays the playlist from the start.
                    onRetryReset?.invoke()
                    // Waits 700 ms after the first failure and 1400 ms after the second; the third
                    // failure goes straight to the throw.
                    delay(if (attempt == 0) 700L else 1400L)
                }
            }
        }
        throw lastError ?: IllegalStateException("Source connection failed")
    }

    private suspend fun httpObject(url: String, timeoutMs: Int = 14000, attempts: Int = 3): JSONObject =
        JSONObject(httpText(url, timeoutMs, attempts))
}
