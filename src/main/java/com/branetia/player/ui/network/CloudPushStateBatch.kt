package com.branetia.player.ui.network

import org.json.JSONArray
import org.json.JSONObject

fun cloudPushStateBatch(rows: List<CloudResumeEntry>, deviceId: String, deviceKey: String): Boolean {
    // An empty list counts as success without making any request.
    if (rows.isEmpty()) return true
    return try {
        val arr = JSONArray()
        // Only the 40 newest rows by updatedAtMs are sent, and older ones are dropped. The sort is
        // stable, so tied timestamps keep their input order.
        rows.sortedByDescending { it.updatedAtMs }.take(40).forEach { e ->
            val o = JSONObject().apply {
                put("content_key", e.contentKey)
                put("kind", e.kind)
                put("title", e.title)
                put("series_title", e.seriesTitle)
                // Unlike the single-entry push, null year, season and episode keys are left out
                // here rather than sent as empty values.
                e.year?.let { put("year", it) }
                e.season?.let { put("season", it) }
                e.episode?.let { put("episode", it) }
                put("media_id", e.mediaId)
                put("parent_media_id", e.parentMediaId)
                put("position_ms", e.positionMs)
                put("duration_ms", e.durationMs)
                put("updated_at_ms", e.updatedAtMs)
            }
            arr.put(o)
        }
        val body = GoldApiClient.formBody(
            "device_id" to deviceId,
            "device_key" to deviceKey,
            "batch_json" to arr.toString()
        )
        val res = GoldApiClient.request(
            "POST",
            "https://api.streaming-backend.example/v1/cloud/state.php",
            body,
            "application/x-www-form-urlencoded; charset=utf-8"
        )
        res.optBoolean("ok", false)
    } catch (_: Throwable) {
        false
    }
}
