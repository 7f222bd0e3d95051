package com.branetia.player.ui.network

fun cloudPushState(deviceId: String, deviceKey: String, entry: CloudResumeEntry): Boolean {
    return try {
        // Null year, season and episode are sent as empty strings, so every field is always
        // present in the form.
        val body = GoldApiClient.formBody(
            "device_id" to deviceId,
            "device_key" to deviceKey,
            "content_key" to entry.contentKey,
            "kind" to entry.kind,
            "title" to entry.title,
            "series_title" to entry.seriesTitle,
            "year" to (entry.year?.toString() ?: ""),
            "season" to (entry.season?.toString() ?: ""),
            "episode" to (entry.episode?.toString() ?: ""),
            "media_id" to entry.mediaId,
            "parent_media_id" to entry.parentMediaId,
            "position_ms" to entry.positionMs.toString(),
            "duration_ms" to entry.durationMs.toString(),
            "updated_at_ms" to entry.updatedAtMs.toString()
        )
        val res = GoldApiClient.request(
            "POST",
            "https://api.streaming-backend.example/v1/cloud/state.php",
            body,
            "application/x-www-form-urlencoded; charset=utf-8"
        )
        // Success requires "ok" to be true. Any thrown error also yields false.
        res.optBoolean("ok", false)
    } catch (_: Throwable) {
        false
    }
}
