/*
 * Appends a playback problem report to a capped JSON queue kept in private shared preferences, and
 * returns whether the write was queued. Each call reads the stored queue, adds one object built
 * from the report, keeps only the newest twenty and rewrites the whole array.
 */
package com.branetia.player.ui.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PlaybackReportStore {
    private const val PREFS = "gold_playback_reports_v1"
    private const val KEY_QUEUE = "queue"
    private const val MAX_REPORTS = 20

    fun saveLocal(context: Context, report: PlaybackReport): Boolean {
        return runCatching {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing or unparsable stored value starts a fresh empty queue instead of failing
            // the save.
            val queue = runCatching { JSONArray(prefs.getString(KEY_QUEUE, "[]").orEmpty()) }
                .getOrElse { JSONArray() }
            val items = mutableListOf<JSONObject>()
            for (i in 0 until queue.length()) {
                // Stored entries that are not JSON objects are dropped when the queue is rebuilt.
                queue.optJSONObject(i)?.let(items::add)
            }
            items.add(
                JSONObject().apply {
                    put("media_id", report.mediaId)
                    put("issue", report.issue)
                    put("device_id", report.deviceId)
                    put("diagnostics", report.diagnostics)
                    put("content_type", report.contentType)
                    put("content_title", report.contentTitle)
                    put("series_title", report.seriesTitle)
                    // Season and episode keys are left out entirely when null.
                    report.season?.let { put("season", it) }
                    report.episode?.let { put("episode", it) }
                    put("episode_title", report.episodeTitle)
                    put("created_at", report.createdAt)
                },
            )
            // With 20 stored and one added, takeLast drops the oldest entry, so 20 remain.
            val trimmed = items.takeLast(MAX_REPORTS)
            val next = JSONArray()
            trimmed.forEach(next::put)
            // apply() writes asynchronously, so a true result means the edit was queued, not that
            // it reached disk.
            prefs.edit().putString(KEY_QUEUE, next.toString()).apply()
            true
        }.getOrDefault(false)
    }
}
