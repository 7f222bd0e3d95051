package com.branetia.player.ui.network

import java.net.URLEncoder
import java.util.Locale

internal suspend fun cloudFetchState(deviceId: String, deviceKey: String): List<CloudResumeEntry>? {
    // Null covers failures and not-ok replies. A reply without "items" yields an empty list.
    return runCatching {
        val e1 = URLEncoder.encode(deviceId, "UTF-8")
        val e2 = URLEncoder.encode(deviceKey, "UTF-8")
        val url = "https://api.cloudsync.example/v1/cloud/state.php?device_id=$e1&device_key=$e2"
        val resp = GoldApiClient.request("GET", url)
        if (!resp.optBoolean("ok", false)) return@runCatching null
        val arr = resp.optJSONArray("items") ?: return@runCatching emptyList()
        val allowedKinds = setOf("movie", "episode")
        buildList {
            for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue
                val contentKey = it.optString("content_key").trim()
                val kind = it.optString("kind").trim().lowercase(Locale.ROOT)
                // Kind is lowercased first, so "Movie" passes. Any other kind is dropped.
                if (contentKey.isBlank() || kind !in allowedKinds) continue
                val durationMs = it.optLong("duration_ms", 0L).coerceAtLeast(0L)
                // Entries without a positive duration are skipped because position is clamped into
                // [0, duration]. For example, 90000 ms against 60000 ms stores 60000.
                if (durationMs <= 0L) continue
                // Year 0 and negative season or episode become null, while season or episode 0 is
                // kept.
                add(
                    CloudResumeEntry(
                        contentKey = contentKey,
                        kind = kind,
                        title = it.optString("title"),
                        seriesTitle = it.optString("series_title"),
                        year = it.optInt("year", 0).takeIf { y -> y > 0 },
                        season = it.optInt("season", -1).takeIf { s -> s >= 0 },
                        episode = it.optInt("episode", -1).takeIf { ep -> ep >= 0 },
                        mediaId = it.optString("media_id"),
                        parentMediaId = it.optString("parent_media_id"),
                        positionMs = it.optLong("position_ms", 0L).coerceIn(0L, durationMs),
                        durationMs = durationMs,
                        updatedAtMs = it.optLong("updated_at_ms", 0L).coerceAtLeast(0L),
                    )
                )
            }
        }
    }.getOrNull()
}
