package com.branetia.player.ui.network

import java.net.URLEncoder

/**
 * Result is failure only when no endpoint accepts the report.
 */
suspend fun submitIssueReport(
    deviceId: String,
    deviceKey: String,
    issue: String,
    details: String,
    diagnostics: String,
    mediaId: String,
    contentType: String,
    contentTitle: String,
    seriesTitle: String,
    season: Int?,
    episode: Int?,
    episodeTitle: String
): Result<Unit> = runCatching {
    // Over-long fields are cut to their caps rather than rejected; a null season or episode is
    // sent as an empty value.
    val pairs = listOf(
        "device_id" to deviceId,
        "device_key" to deviceKey,
        "issue" to issue.take(120),
        "details" to details.take(2000),
        "diagnostics" to diagnostics.take(8000),
        "app_version" to "1.2.0-beta18.2.36-remote-maintenance-rc",
        "media_id" to mediaId.take(200),
        "content_type" to contentType.take(40),
        "content_title" to contentTitle.take(500),
        "series_title" to seriesTitle.take(500),
        "season" to (season?.toString().orEmpty()),
        "episode" to (episode?.toString().orEmpty()),
        "episode_title" to episodeTitle.take(500)
    )
    // Keys and values are UTF-8 form-encoded to match the content type below.
    val body = pairs.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
    }
    val endpoints = listOf(
        "https://api.media-reports.example/v1/reports/issue",
        "https://api.media-reports.example/v1/reports/issue.php"
    ).distinct()
    // Try each endpoint in turn; a reply with "ok" set to false counts as a rejection.
    var lastFailure: Throwable? = null
    for (endpoint in endpoints) {
        val json = runCatching {
            GoldApiClient.request(
                "POST",
                endpoint,
                body,
                "application/x-www-form-urlencoded; charset=utf-8"
            )
        }.onFailure { lastFailure = it }.getOrNull() ?: continue
        // A reply without an "ok" key also counts as accepted.
        if (!json.has("ok") || json.optBoolean("ok", false)) return@runCatching
        lastFailure = IllegalStateException(json.optString("error", "Report rejected"))
    }
    // The error from the last endpoint tried is the one reported.
    throw lastFailure ?: IllegalStateException("Report endpoint unavailable")
}
