package com.branetia.player.ui.network

import com.branetia.player.ui.data.Announcement
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.BannerTone
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.ContentRefreshScope
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.CrossPlatformCloudConfig
import com.branetia.player.ui.data.FeatureFlags
import com.branetia.player.ui.data.MatchItem
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.RuntimeTuning
import com.branetia.player.ui.data.ServerHealth
import com.branetia.player.ui.data.ServerStatusSnapshot

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object GoldApiClient {

    private val ANNOUNCEMENT_KEYS = setOf(
        "announcements", "messages", "server_messages", "notices", "banners", "announcement", "server_status",
        "status_message", "announcement_message", "server_message", "status_text", "ticker", "banner", "notice",
        "notification", "server_notice", "serverStatus", "serverMessage"
    )

    private val MATCH_KEYS = setOf(
        "matches", "fixtures", "games", "match_schedule", "matchSchedule", "schedule", "today_matches",
        "todayMatches", "football_matches", "footballMatches"
    )

    suspend fun registerDevice(
        deviceId: String,
        key: String,
        platform: String,
        appVersion: String,
        recoveryProof: String = "",
        previousDeviceKey: String = "",
        identityProof: String = ""
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().apply {
                put("device_id", deviceId)
                put("device_key", key)
                put("platform", platform)
                put("app_version", appVersion)
                if (recoveryProof.isNotBlank()) {
                    put("recovery_proof", recoveryProof)
                    // A recovery proof is also sent as identity_proof. An explicit non-blank
                    // identityProof put later in this block overwrites that value.
                    put("identity_proof", recoveryProof)
                }
                if (previousDeviceKey.isNotBlank()) {
                    put("previous_device_key", previousDeviceKey)
                }
                if (identityProof.isNotBlank()) put("identity_proof", identityProof)
            }
            val json = request("POST", ControlApiConfig.apiUrl("/api/devices/register"), body.toString())
            // A reply without ok=true becomes a failed Result carrying the server's error code, or
            // "registration_failed" when none is given.
            if (json.optBoolean("ok", false).not()) {
                throw IllegalStateException(json.optString("error", "registration_failed"))
            }
            // With ok=true the outcome is true if the server reports either a normal success or a
            // granted recovery. Otherwise it is false and not an error.
            json.optBoolean("success", false) || json.optBoolean("recovery_granted", false)
        }
    }

    internal fun parseContentRefresh(obj: JSONObject?): ContentRefreshConfig {
        val defaults = ContentRefreshConfig()
        if (obj == null) return defaults

        fun bool(name: String, fallback: Boolean): Boolean {
            if (!obj.has(name)) return fallback
            return when (val raw = obj.opt(name)) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                else -> raw.toString().trim().lowercase() in setOf("1", "true", "yes", "on", "enabled")
            }
        }

        fun int(name: String, fallback: Int, min: Int, max: Int): Int {
            val parsed = when (val raw = obj.opt(name)) {
                is Number -> raw.toInt()
                else -> raw?.toString()?.trim()?.toIntOrNull()
            }
            // The fallback is clamped too, and out-of-range values are pulled to the nearest
            // bound. For example, periodic_interval_minutes of 10 becomes 30, and 500 becomes 360.
            return (parsed ?: fallback).coerceIn(min, max)
        }

        fun scope(name: String, fallback: ContentRefreshScope): ContentRefreshScope {
            val scopeObj = obj.optJSONObject(name) ?: return fallback
            fun scopeBool(key: String, fallbackValue: Boolean): Boolean {
                if (!scopeObj.has(key)) return fallbackValue
                return when (val raw = scopeObj.opt(key)) {
                    is Boolean -> raw
                    is Number -> raw.toInt() != 0
                    else -> raw?.toString()?.trim()?.lowercase() in setOf("1", "true", "yes", "on", "enabled")
                }
            }
            val parsed = ContentRefreshScope(
                scopeBool("live", fallback.live),
                scopeBool("movies", fallback.movies),
                scopeBool("series", fallback.series)
            )
            // A scope that selects nothing keeps the fallback.
            return if (parsed.isEmpty()) fallback else parsed
        }

        return ContentRefreshConfig(
            bool("extra_enabled", defaults.extraEnabled),
            int("periodic_interval_minutes", defaults.periodicIntervalMinutes, 30, 360),
            int("active_start_hour", defaults.activeStartHour, 0, 23),
            int("active_end_hour", defaults.activeEndHour, 0, 23),
            scope("daily_scope", defaults.dailyScope),
            scope("extra_scope", defaults.extraScope),
            scope("command_scope", defaults.commandScope),
            obj.optLong("command_generation", 0L).coerceAtLeast(0L),
            obj.optLong("command_requested_at", 0L).coerceAtLeast(0L)
        )
    }

    internal fun parseMaintenance(obj: JSONObject?): DeviceMaintenanceCommand? {
        if (obj == null) return null
        val generation = obj.optLong("generation", 0L)
        // A missing or non-positive generation means there is no pending command.
        if (generation <= 0L) return null
        val action = when (obj.optString("action").trim().lowercase()) {
            "clear_cache" -> DeviceMaintenanceAction.CLEAR_CACHE
            "full_reset" -> DeviceMaintenanceAction.FULL_RESET
            "refresh_content" -> DeviceMaintenanceAction.REFRESH_CONTENT
            "force_resync" -> DeviceMaintenanceAction.FORCE_RESYNC
            "reset_library" -> DeviceMaintenanceAction.RESET_LIBRARY
            else -> DeviceMaintenanceAction.UNKNOWN
        }
        return DeviceMaintenanceCommand(action, generation, obj.optLong("requested_at", 0L))
    }

    suspend fun deviceStatus(deviceId: String, key: String): DeviceActivationStatus = withContext(Dispatchers.IO) {
        val url = ControlApiConfig.apiUrl("/api/devices/status") +
            "?device_id=" + URLEncoder.encode(deviceId, "UTF-8")
        val json = request("GET", url, null)
        val device = json.optJSONObject("device")
        val status = device?.optString("status").orEmpty().trim().uppercase()
        // Only the first 10 characters are kept, the length of a yyyy-MM-dd date. Any time part of
        // a full timestamp is dropped.
        val expiresAtText = device?.optString("expires_at").orEmpty().take(10)
        DeviceActivationStatus(
            status = when (status) {
                "ACTIVE", "PENDING", "EXPIRED", "BLOCKED" -> status
                else -> "UNKNOWN"
            },
            expiresAtText = if (expiresAtText.isBlank() || expiresAtText.equals("null", true)) "" else expiresAtText
        )
    }

    suspend fun mediaMetadata(
        title: String,
        year: Int?,
        type: ContentType,
        deviceId: String,
        deviceKey: String,
        languageCode: String = "en"
    ): ExternalMediaMetadata? = withContext(Dispatchers.IO) {
        ensureActiveForControlApi(deviceId, deviceKey)
        val typeName = when (type) {
            ContentType.MOVIE -> "movie"
            ContentType.SERIES -> "series"
            else -> "movie"
        }
        val query = buildString {
            append("/api/metadata/external")
            append("?title=").append(URLEncoder.encode(title, "UTF-8"))
            append("&type=").append(URLEncoder.encode(typeName, "UTF-8"))
            append("&language=").append(URLEncoder.encode(languageCode, "UTF-8"))
            if (year != null) append("&year=").append(URLEncoder.encode(year.toString(), "UTF-8"))
        }
        val json = request("GET", ControlApiConfig.apiUrl(query), null)
        // A reply without ok=true yields null instead of throwing. Network and HTTP errors still
        // throw from request().
        if (!json.optBoolean("ok", false)) return@withContext null
        // When there is no "item" object, the fields are read from the root of the reply.
        val item = json.optJSONObject("item") ?: json
        fun pick(vararg keys: String): String {
            for (key in keys) {
                val value = item.optString(key).trim()
                // optString renders a JSON null as "null", so that text is skipped like a blank
                // value.
                if (value.isNotBlank() && !value.equals("null", true)) return value
            }
            return ""
        }
        ExternalMediaMetadata(
            source = json.optString("source", "external").ifBlank { "external" },
            mediaType = pick("media_type", "type", "metadata_media_type").uppercase(),
            title = pick("title", "name"),
            year = pick("year", "release_year"),
            posterUrl = normalizeMetadataImageUrl(pick("poster", "poster_url", "image", "image_url", "thumbnail", "icon")).orEmpty(),
            backdropUrl = normalizeMetadataImageUrl(pick("backdrop", "backdrop_url", "background", "cover")).orEmpty(),
            rating = pick("rating", "vote_average"),
            genres = pick("genres", "genre", "categories"),
            creditsLine = pick("credits_line", "cast_names", "director", "directors", "creator", "writers"),
            runtime = pick("runtime", "length", "duration"),
            contentRating = pick("content_rating", "certification", "age_rating"),
            plot = pick("plot", "overview", "description"),
            cast = pick("cast", "cast_names"),
            directors = pick("directors", "director"),
            creators = pick("creators", "creator"),
            releaseDate = pick("release_date", "first_air_date"),
            language = pick("language", "original_language"),
            country = pick("country", "origin_country"),
            seasons = pick("seasons"),
            totalEpisodes = pick("total_episodes", "episode_count"),
            status = pick("status"),
            trailerUrl = pick("trailer_url", "youtube_url", "trailer"),
            tmdbId = pick("metadata_id", "tmdb_id", "id")
        )
    }

    suspend fun remoteHomeContent(
        deviceId: String,
        deviceKey: String,
        languageCode: String = "en"
    ): RemoteHomeContent? = withContext(Dispatchers.IO) {
        ensureActiveForControlApi(deviceId, deviceKey)
        val json = request("GET", ControlApiConfig.apiUrl("/api/home?language=${URLEncoder.encode(languageCode, "UTF-8")}"), null)
        if (!json.optBoolean("ok", false)) return@withContext null
        // cached_at_epoch is in seconds and may be fractional, so 1.5 becomes 1500 ms. A missing
        // or non-positive value falls back to the current time.
        val cachedAtMs = (json.optDouble("cached_at_epoch", 0.0) * 1000.0).toLong()
        RemoteHomeContent(
            source = json.optString("source", "vercel-home-cache").ifBlank { "vercel-home-cache" },
            cacheTtlSeconds = json.optInt("cache_ttl_seconds", 21_600),
            cachedAtMs = if (cachedAtMs > 0L) cachedAtMs else System.currentTimeMillis(),
            heroes = json.optJSONArray("heroes")?.toRemoteHomeItems().orEmpty(),
            trendingMovies = json.optJSONArray("trending_movies")?.toRemoteHomeItems().orEmpty(),
            trendingSeries = json.optJSONArray("trending_series")?.toRemoteHomeItems().orEmpty()
        )
    }

    suspend fun sportsFeed(
        deviceId: String,
        deviceKey: String,
        timezoneOffsetMinutes: Int
    ): List<MatchItem> = withContext(Dispatchers.IO) {
        ensureActiveForControlApi(deviceId, deviceKey)
        val json = request(
            "GET",
            ControlApiConfig.apiUrl("/api/serie?tz=" + timezoneOffsetMinutes),
            null
        )
        // A reply without ok=true throws, instead of returning an empty list.
        if (json.optBoolean("ok", false).not()) error("Sports feed unavailable")
        // "items" may be an array or an object. Both shapes are passed on to toMatchItems, and any
        // other value yields an empty list.
        when (json.opt("items")) {
            is JSONArray -> json.optJSONArray("items")
            is JSONObject -> json.optJSONObject("items")
            else -> null
        }?.toMatchItems().orEmpty()
    }

    suspend fun probeControlApi(deviceId: String, deviceKey: String): ControlApiProbe = withContext(Dispatchers.IO) {
        try {
            val json = status(deviceId, deviceKey)
            ControlApiProbe(
                reachable = true,
                status = json.status.ifBlank { json.state },
                label = "Activated devices",
                value = json.active.toString(),
                message = "Connected to activation control in ${json.roundTripMs} ms"
            )
        } catch (e: Throwable) {
            // Every failure, whatever its type, becomes an unreachable probe carrying the
            // exception message. The probe never throws.
            ControlApiProbe(
                reachable = false,
                status = ConnectionTestStatus.OFFLINE,
                message = e.message ?: "API_OFFLINE"
            )
        }
    }

    suspend fun submitIssueReport(
        deviceId: String,
        deviceKey: String,
        issue: String,
        details: String,
        diagnostics: String,
        mediaId: String = "",
        contentType: String = "",
        contentTitle: String = "",
        seriesTitle: String = "",
        season: Int? = null,
        episode: Int? = null,
        episodeTitle: String = ""
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val body = JSONObject().apply {
                put("issue", issue)
                put("details", details)
                put("diagnostics", diagnostics)
                if (mediaId.isNotBlank()) put("media_id", mediaId)
                if (contentType.isNotBlank()) put("content_type", contentType)
                if (contentTitle.isNotBlank()) put("content_title", contentTitle)
                if (seriesTitle.isNotBlank()) put("series_title", seriesTitle)
                if (season != null) put("season", season)
                if (episode != null) put("episode", episode)
                if (episodeTitle.isNotBlank()) put("episode_title", episodeTitle)
            }
            val json = request("POST", ControlApiConfig.apiUrl("/api/report-issue"), body.toString())
            if (json.optBoolean("ok", false).not()) {
                // The message includes any retry hints the server returns, for example
                // "issue_report_failed (retry 30, burst retry 5)".
                val error = json.optString("error", "issue_report_failed").ifBlank { "issue_report_failed" }
                val retryAfter = json.optString("retry_after").ifBlank { "" }
                val burstRetryAfter = json.optString("burst_retry_after").ifBlank { "" }
                val suffix = listOfNotNull(
                    "retry $retryAfter".takeIf { retryAfter.isNotBlank() },
                    "burst retry $burstRetryAfter".takeIf { burstRetryAfter.isNotBlank() }
                ).joinToString(", ")
                throw IllegalStateException(if (suffix.isBlank()) error else "$error ($suffix)")
            }
        }
    }

    suspend fun sportsTeamArtwork(
        team: String,
        deviceId: String,
        deviceKey: String
    ): SportsTeamArtwork? = withContext(Dispatchers.IO) {
        ensureActiveForControlApi(deviceId, deviceKey)
        val json = request("GET", ControlApiConfig.apiUrl("/api/teamdetail?team=${URLEncoder.encode(team, "UTF-8")}"), null)
        if (json.optBoolean("ok", false).not()) return@withContext null
        // The first alias holding real text wins. Blank values and the literal "null" are skipped.
        fun pick(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
            json.optString(key).takeIf{ it.isNotBlank() && !it.equals("null", true) }
        }.orEmpty()
        SportsTeamArtwork(
            found = json.optBoolean("found", false),
            teamName = pick("team_name", "name"),
            shortName = pick("short_name", "short", "abbr"),
            leagueName = pick("league_name", "league"),
            badgeUrl = pick("badge_url", "badge"),
            logoUrl = pick("logo_url", "logo"),
            bannerUrl = pick("banner_url", "banner"),
            fanartUrl = pick("fanart_url", "fanart")
        )
    }

    suspend fun messageFeed(
        deviceId: String,
        deviceKey: String,
        generation: Long,
        languageCode: String = "en"
    ): RemoteMessageFeed? = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val query = if (languageCode.isBlank()) "" else
                "?language=${URLEncoder.encode(languageCode, "UTF-8")}"
            val json = request("GET", ControlApiConfig.apiUrl("/api/messages$query"), null)
            // Whether a missing messageId is accepted depends on generation. With generation > 0
            // the default is -1, so the feed is rejected. With generation 0 the default is 0, and
            // the feed is accepted.
            val defaultMessageId = if (generation > 0L) -1L else 0L
            val messageId = json.optLong("messageId", defaultMessageId)
            // A reply without a "messages" key yields null, not an empty feed. An empty "messages"
            // array yields a feed with no messages.
            if (messageId < 0L || !json.has("messages")) return@runCatching null
            val messages = json.optJSONArray("messages")
                ?.toCloudMessages()
                .orEmpty()
            RemoteMessageFeed(messages, messageId)
        }.getOrNull()
    }

    suspend fun acknowledgeMaintenance(
        deviceId: String,
        deviceKey: String,
        command: DeviceMaintenanceCommand
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val body = JSONObject().apply {
                put("generation", command.generation)
                when (command.action) {
                    DeviceMaintenanceAction.CLEAR_CACHE -> put("clear_cache", true)
                    DeviceMaintenanceAction.REFRESH_CONTENT -> put("refresh_content", true)
                    DeviceMaintenanceAction.RESET_LIBRARY -> put("reset_library", true)
                    // A full reset acknowledges every narrower action too: cache, content, library
                    // and the reset itself.
                    DeviceMaintenanceAction.FULL_RESET -> {
                        put("clear_cache", true)
                        put("refresh_content", true)
                        put("reset_library", true)
                        put("full_reset", true)
                    }
                    // A forced resync implies a cache clear and a content refresh, but not a
                    // library reset.
                    DeviceMaintenanceAction.FORCE_RESYNC -> {
                        put("clear_cache", true)
                        put("refresh_content", true)
                        put("force_resync", true)
                    }
                    DeviceMaintenanceAction.UNKNOWN -> Unit
                }
            }
            val json = request("POST", ControlApiConfig.apiUrl("/api/devices/maintenance"), body.toString())
            // Both "ok" and "success" must be true. Any thrown error, such as a network failure or
            // an inactive device, is reported as false.
            json.optBoolean("ok", false) && json.optBoolean("success", false)
        }.getOrDefault(false)
    }

    suspend fun cloudProfileStatus(deviceId: String, deviceKey: String): CloudProfileStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("action", "profile_status")
            put("device_id", deviceId)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        CloudProfileStatus(
            linked = if (json.has("linked")) json.optBoolean("linked", false) else json.optBoolean("success", false),
            profileId = json.optString("profile_id").ifBlank { json.optString("profileId") },
            accountHint = json.optString("account_hint").ifBlank { json.optString("accountHint") }
        )
    }

    suspend fun cloudCreateLinkCode(deviceId: String, deviceKey: String): CloudLinkCode = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("action", "request_code")
            put("device_id", deviceId)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        CloudLinkCode(
            code = json.optString("code").ifBlank { json.optString("link_code") },
            expiresMs = json.optLong("expires_at_ms", 0L)
        )
    }

    suspend fun cloudJoinProfileDetailed(deviceId: String, deviceKey: String, linkCode: String): CloudJoinResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("action", "join_profile")
            put("device_id", deviceId)
            put("code", linkCode)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        CloudJoinResult(
            status = json.toCloudProfileStatus(),
            restoredRecords = json.optInt("restored_records", json.optInt("restoredRows", 0)).coerceAtLeast(0)
        )
    }

    suspend fun cloudJoinProfile(deviceId: String, deviceKey: String, linkCode: String): CloudProfileStatus =
        cloudJoinProfileDetailed(deviceId, deviceKey, linkCode).status

    suspend fun cloudUnlinkProfile(deviceId: String, deviceKey: String): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("action", "unlink")
            put("device_id", deviceId)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optBoolean("success", false)
    }

    suspend fun cloudFetchState(deviceId: String, deviceKey: String): List<CloudResumeEntry> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("action", "fetch_state")
            put("device_id", deviceId)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optJSONArray("rows")
            ?.toCloudResumeEntries()
            .orEmpty()
    }

    suspend fun cloudFetchContentState(
        deviceId: String,
        deviceKey: String,
        contentKey: String? = null,
        seriesPrefix: String? = null
    ): CloudResumeEntry? = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("action", "fetch_state")
            put("device_id", deviceId)
            when {
                // contentKey takes precedence over seriesPrefix. When both are blank, the request
                // fetches state with no filter.
                !contentKey.isNullOrBlank() -> put("content_key", contentKey)
                !seriesPrefix.isNullOrBlank() -> put("series_prefix", seriesPrefix)
            }
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optJSONObject("row")?.toCloudResumeEntry()
    }

    suspend fun cloudFetchLiveOrder(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String
    ): CloudLiveOrder = withContext(Dispatchers.IO) {
        // Blank slot and group values become "guest" and "DEFAULT". The fetch and push calls all
        // use these same defaults, so they address the same stored list.
        val slot = profileSlot.trim().ifBlank { "guest" }
        val group = serviceGroup.trim().ifBlank { "DEFAULT" }
        val body = JSONObject().apply {
            put("action", "fetch_live_order")
            put("device_id", deviceId)
            put("profile_slot", slot)
            put("service_group", group)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        // "category_names" is preferred over "order". A reply with neither gives an empty list.
        val namesArray = json.optJSONArray("category_names") ?: json.optJSONArray("order") ?: JSONArray()
        val names = buildList {
            for (index in 0 until namesArray.length()) {
                val value = namesArray.optString(index).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
        CloudLiveOrder(
            names = names,
            updatedMs = json.optLong("updated_ms", json.optLong("updatedMs", 0L))
        )
    }

    suspend fun cloudPushLiveOrder(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String,
        categoryNames: List<String>,
        updatedAtMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        val slot = profileSlot.trim().ifBlank { "guest" }
        val group = serviceGroup.trim().ifBlank { "DEFAULT" }
        // Names are trimmed, blanks dropped and duplicates removed before the 160-name cap. The
        // cap therefore counts distinct names.
        val names = categoryNames.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(160)
        val body = JSONObject().apply {
            put("action", "push_live_order")
            put("device_id", deviceId)
            put("profile_slot", slot)
            put("service_group", group)
            put("category_names", JSONArray().apply { names.forEach { put(it) } })
            put("updated_ms", updatedAtMs)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optBoolean("success", false)
    }

    suspend fun cloudFetchRecentChannels(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String
    ): List<CloudRecentChannel> = withContext(Dispatchers.IO) {
        val slot = profileSlot.trim().ifBlank { "guest" }
        val group = serviceGroup.trim().ifBlank { "DEFAULT" }
        val body = JSONObject().apply {
            put("action", "fetch_recent_channels")
            put("device_id", deviceId)
            put("profile_slot", slot)
            put("service_group", group)
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        val rowsArray = json.optJSONArray("rows") ?: JSONArray()
        buildList {
            for (index in 0 until rowsArray.length()) {
                val row = rowsArray.optJSONObject(index) ?: continue
                val itemKey = row.optString("item_key").trim()
                val name = row.optString("name").trim()
                val url = row.optString("url")
                // Rows missing item_key, name or url are skipped. Name and key are trimmed, but
                // the url is kept as sent.
                if (itemKey.isBlank() || name.isBlank() || url.isBlank()) continue
                add(
                    CloudRecentChannel(
                        itemKey = itemKey,
                        contentType = row.optString("content_type").ifBlank { "live" },
                        name = name,
                        url = url,
                        logoUrl = row.optNullableString("logo_url"),
                        category = row.optNullableString("category"),
                        groupTitle = row.optNullableString("group_title"),
                        openTimeMs = row.optLong("open_time_ms", 0L)
                    )
                )
            }
        }
    }

    suspend fun cloudPushRecentChannels(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String,
        channels: List<CloudRecentChannel>,
        updatedAtMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        val slot = profileSlot.trim().ifBlank { "guest" }
        val group = serviceGroup.trim().ifBlank { "DEFAULT" }
        val rows = channels.filter { channel ->
            channel.itemKey.isNotBlank() && channel.name.isNotBlank() && channel.url.isNotBlank()
        }.take(30)
        val body = JSONObject().apply {
            put("action", "push_recent_channels")
            put("device_id", deviceId)
            put("profile_slot", slot)
            put("service_group", group)
            put("updated_ms", updatedAtMs)
            put("rows", JSONArray().apply {
                rows.forEach { channel ->
                    put(
                        JSONObject().apply {
                            put("item_key", channel.itemKey)
                            put("content_type", channel.contentType.ifBlank { "live" })
                            put("name", channel.name)
                            put("url", channel.url)
                            // Null optional fields are left out of the row instead of being sent
                            // as JSON null.
                            channel.logoUrl?.let { put("logo_url", it) }
                            channel.category?.let { put("category", it) }
                            channel.groupTitle?.let { put("group_title", it) }
                            put("open_time_ms", channel.openTimeMs)
                        }
                    )
                }
            })
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optBoolean("success", false)
    }

    suspend fun cloudPushStateBatch(deviceId: String, deviceKey: String, rows: List<CloudResumeEntry>): Boolean = withContext(Dispatchers.IO) {
        // At most 200 rows are sent per call, taken in list order after filtering.
        val cleanRows = rows.filter { row ->
            row.itemKey.isNotBlank() &&
                row.serverUpdatedMs <= 0L &&
                row.positionSeconds <= 0L &&
                !row.completed &&
                row.title.isBlank() &&
                row.url.isBlank()
        }.take(200)
        // When no row passes the filter, no request is made and the call reports true.
        if (cleanRows.isEmpty()) return@withContext true
        val body = JSONObject().apply {
            put("action", "push_state_batch")
            put("device_id", deviceId)
            put("rows", JSONArray().apply {
                cleanRows.forEach { row ->
                    put(
                        JSONObject().apply {
                            put("item_key", row.itemKey)
                            put("content_type", row.contentType)
                            put("position_seconds", row.positionSeconds)
                            put("duration_seconds", row.durationSeconds)
                            put("completed", row.completed)
                            put("title", row.title)
                            put("url", row.url)
                            row.category?.let { put("category", it) }
                        }
                    )
                }
            })
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optBoolean("success", false)
    }

    suspend fun cloudPushState(deviceId: String, deviceKey: String, row: CloudResumeEntry): Boolean = withContext(Dispatchers.IO) {
        // Rows this guard rejects are not sent, and the call still reports true.
        if (row.itemKey.isBlank() || row.serverUpdatedMs > 0L || row.positionSeconds > 0L || row.completed || row.title.isBlank() || row.url.isBlank()) return@withContext true
        val body = JSONObject().apply {
            put("action", "push_state")
            put("device_id", deviceId)
            put("content_key", row.itemKey)
            put("claim", true)
            put("media", JSONObject().apply {
                put("type", row.contentType)
                put("position_seconds", row.positionSeconds)
                put("duration_seconds", row.durationSeconds)
                put("completed", row.completed)
                put("title", row.title)
                put("url", row.url)
                row.category?.let { put("category", it) }
            })
        }
        val json = request("POST", ControlApiConfig.apiUrl("/api/profile/cloud"), body.toString())
        json.optBoolean("success", false)
    }

    internal fun parseRemoteUiConfig(root: JSONObject): RemoteUiConfig? {
        val data = root.optJSONObject("data")
        // The config object is chosen in this order: "config", "ui", data.config, data.ui. When
        // none exists, the root itself is used.
        val config = root.optJSONObject("config")
            ?: root.optJSONObject("ui")
            ?: data?.optJSONObject("config")
            ?: data?.optJSONObject("ui")
            ?: root
        // Unless at least one known key appears in the config object, in data, or in the root, the
        // whole reply is treated as carrying no UI config. Null is returned.
        val hasUiConfig = listOf(
            "default_theme", "enabled_themes", "home_sections", "show_matches", "show_sports_shortcut",
            "features", "feature_flags", "server_status", "serverStatus", "accent_hex", "poster_density",
            "announcement_style", "runtime", "runtime_config", "tuning", "recently_added_count",
            "api_timeout_seconds", "api_retry_count", "artwork_cache_mb", "content_refresh", "app_update",
            "cross_platform_cloud"
        ).any { config.has(it) || root.has(it) || data?.has(it) == true }
        if (!hasUiConfig) return null

        // Looks each name up in the config object, then in "data", then in the root.
        fun objectFrom(vararg names: String): JSONObject? {
            for (name in names) {
                config.optJSONObject(name)?.let { return it }
                data?.optJSONObject(name)?.let { return it }
                root.optJSONObject(name)?.let { return it }
            }
            return null
        }

        val defaults = RemoteUiConfig()
        val featureJson = objectFrom("features", "feature_flags", "featureFlags")
        val runtimeJson = objectFrom("runtime", "runtime_config", "tuning")
        val refreshJson = objectFrom("content_refresh", "contentRefresh", "refresh_policy")
        val updateJson = objectFrom("app_update", "appUpdate")
        val crossPlatformJson = objectFrom("cross_platform_cloud", "crossPlatformCloud")
        val statusJson = objectFrom("server_status", "serverStatus", "status")
        // The health word comes from the first non-blank of health, state, status and
        // server_health. Unrecognised or missing words map to UNKNOWN.
        val healthToken = listOf(
            statusJson?.optString("health").orEmpty(),
            statusJson?.optString("state").orEmpty(),
            statusJson?.optString("status").orEmpty(),
            config.optString("server_health")
        ).firstOrNull { it.isNotBlank() }.orEmpty()
        val serverHealth = when (healthToken.trim().uppercase()) {
            "OPERATIONAL", "ONLINE", "OK", "UP", "HEALTHY" -> ServerHealth.OPERATIONAL
            "DEGRADED", "PARTIAL", "SLOW" -> ServerHealth.DEGRADED
            "OUTAGE", "DOWN", "OFFLINE" -> ServerHealth.OUTAGE
            "MAINTENANCE" -> ServerHealth.MAINTENANCE
            else -> ServerHealth.UNKNOWN
        }
        // A server_status that is an object contributes no message here, since its fields are read
        // through statusJson. A scalar server_status is used as the last message fallback.
        val scalarStatus = (config.opt("server_status") as? JSONObject)?.let { "" }
            ?: (config.opt("server_status")?.toString().orEmpty())
        val statusMessage = listOf(
            statusJson?.optString("message").orEmpty(),
            statusJson?.optString("text").orEmpty(),
            statusJson?.optString("description").orEmpty(),
            config.optString("server_status_message"),
            scalarStatus
        ).firstOrNull { it.isNotBlank() }.orEmpty()
        val statusTitle = listOf(
            statusJson?.optString("title").orEmpty(),
            config.optString("server_status_title")
        ).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "Server Status" }

        val showMatches = config.optBool("show_matches", "showMatches", default = defaults.showMatches)
        val showSportsShortcut = config.optBool("show_sports_shortcut", "showSportsShortcut", default = defaults.showSportsShortcut)
        fun Long.takeValidVersion(): Long? = takeIf { it > 0L }

        // Without a runtime, runtime_config or tuning object, the tuning keys are read from the
        // config object itself.
        val runtimeSource = runtimeJson ?: config
        val runtime = RuntimeTuning(
            recentlyAddedCount = runtimeSource.optIntInRange("recently_added_count", "recentlyAddedCount", default = defaults.runtime.recentlyAddedCount, min = 10, max = 80),
            apiTimeoutSeconds = runtimeSource.optIntInRange("api_timeout_seconds", "apiTimeoutSeconds", "timeout_seconds", default = defaults.runtime.apiTimeoutSeconds, min = 4, max = 30),
            apiRetryCount = runtimeSource.optIntInRange("api_retry_count", "apiRetryCount", "retry_count", default = defaults.runtime.apiRetryCount, min = 1, max = 4),
            artworkCacheMb = runtimeSource.optIntInRange("artwork_cache_mb", "artworkCacheMb", "cache_size_mb", default = defaults.runtime.artworkCacheMb, min = 64, max = 1024)
        )
        return RemoteUiConfig(
            defaultTheme = config.optString("default_theme").ifBlank { config.optString("defaultTheme") }.ifBlank { defaults.defaultTheme },
            enabledThemes = config.optStringList("enabled_themes", defaults.enabledThemes),
            homeSections = config.optStringList("home_sections", defaults.homeSections, allowEmptyReplacement = true),
            showMatches = showMatches,
            showSportsShortcut = showSportsShortcut,
            accentHex = config.optString("accent_hex").ifBlank { defaults.accentHex },
            posterDensity = config.optString("poster_density").ifBlank { defaults.posterDensity },
            announcementStyle = config.optString("announcement_style").ifBlank { defaults.announcementStyle },
            runtime = runtime,
            contentRefresh = parseContentRefresh(refreshJson),
            features = FeatureFlags(
                diagnosticsEnabled = featureJson.optBool("diagnostics", "diagnostics_enabled", "show_diagnostics", default = true),
                issueReportingEnabled = featureJson.optBool("report_issue", "reportIssue", "report_issue_enabled", default = true),
                serverStatusEnabled = featureJson.optBool("server_status", "serverStatus", "server_status_enabled", default = true),
                matchesEnabled = showMatches,
                sportsEnabled = showSportsShortcut,
                liveTvEnabled = featureJson.optBool("live_tv", default = true),
                moviesEnabled = featureJson.optBool("movies", default = true),
                seriesEnabled = featureJson.optBool("series", default = true),
                recentlyAddedEnabled = featureJson.optBool("recently_added", default = true),
                continueWatchingEnabled = featureJson.optBool("continue_watching", default = true)
            ),
            serverStatus = ServerStatusSnapshot(
                health = serverHealth,
                title = statusTitle,
                message = statusMessage,
                updatedAtMs = statusJson?.optLong("updated_at", 0L)?.takeValidVersion()
                    ?: statusJson?.optLong("updated_at_epoch_ms", 0L)?.takeValidVersion()
                    ?: System.currentTimeMillis()
            ),
            appUpdate = AppUpdateConfig(
                enabled = updateJson.optBool("enabled", default = false),
                targetVersionCode = updateJson.optIntInRange("target_version_code", "version_code", default = 0, min = 0, max = Int.MAX_VALUE),
                targetVersionName = updateJson?.optString("target_version_name").orEmpty().ifBlank { updateJson?.optString("version_name").orEmpty() },
                required = updateJson.optBool("required", "forced", default = false),
                message = updateJson?.optString("message").orEmpty(),
                updateUrl = updateJson?.optString("url").orEmpty(),
                channel = updateJson?.optString("channel").orEmpty().ifBlank { "STORE" }.uppercase(),
                reminderHours = updateJson.optIntInRange("remind_hours", default = 24, min = 1, max = 168)
            ),
            crossPlatformCloud = CrossPlatformCloudConfig(
                enabled = crossPlatformJson.optBool("enabled", default = false)
            ),
            maintenanceMode = config.optBool("maintenance_mode", default = false),
            maintenanceMessage = config.optString("maintenance_message"),
            maintenanceLiveMessage = config.optString("maintenance_live_message"),
            maintenanceMoviesMessage = config.optString("maintenance_movies_message"),
            maintenanceSeriesMessage = config.optString("maintenance_series_message")
        )
    }

    private fun JSONObject?.optBool(vararg names: String, default: Boolean): Boolean {
        if (this == null) return default
        names.forEach { name ->
            if (!has(name)) return@forEach
            val value = opt(name)
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                else -> value.toString().trim().lowercase() in setOf("1", "true", "yes", "on", "enabled")
            }
        }
        return default
    }

    private fun JSONObject?.optIntInRange(vararg names: String, default: Int, min: Int, max: Int): Int {
        if (this == null) return default
        names.forEach { name ->
            if (!has(name)) return@forEach
            val value = opt(name)
            val parsed = when (value) {
                is Number -> value.toInt()
                else -> value.toString().trim().toIntOrNull()
            } ?: return@forEach
            return parsed.coerceIn(min, max)
        }
        return default
    }

    private fun JSONObject.optStringList(name: String, default: List<String>, allowEmptyReplacement: Boolean = false): List<String> {
        // A missing key, or a value that is not an array, returns the default unchanged.
        val array = optJSONArray(name) ?: return default
        val values = buildList {
            for (i in 0 until array.length()) {
                val value = array.optString(i).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
        // An empty or all-blank array keeps the default, unless allowEmptyReplacement is set. In
        // that case it replaces the default with an empty list.
        return if (values.isEmpty() && !allowEmptyReplacement) default else values
    }

    // Depth-first search (up to 8 levels) for the first object that has any of the given keys.
    private fun findObjectContainingAny(root: JSONObject, keys: Set<String>, depth: Int = 0): JSONObject? {
        // The current object is checked before the depth limit. An object at depth 8 can still
        // match, but its children are not searched.
        if (keys.any { root.has(it) }) return root
        if (depth >= 8) return null
        val names = root.keys()
        while (names.hasNext()) {
            val child = root.opt(names.next())
            if (child is JSONObject) {
                findObjectContainingAny(child, keys, depth + 1)?.let { return it }
            } else if (child is JSONArray) {
                for (i in 0 until child.length()) {
                    // Array elements that are not objects are skipped.
                    val obj = child.optJSONObject(i) ?: continue
                    findObjectContainingAny(obj, keys, depth + 1)?.let { return it }
                }
            }
        }
        return null
    }


    internal fun parseAnnouncements(root: JSONObject): List<Announcement> {
        val output = mutableListOf<Announcement>()

        val announcementArrays = listOf(
            "announcements",
            "messages",
            "server_messages",
            "notices",
            "banners"
        )

        // The first key holding an array wins, even when that array is empty. An empty array then
        // leaves output empty, so the single-object fallback below runs.
        val announcements = announcementArrays.firstNotNullOfOrNull { key ->
            root.optJSONArray(key)
        }

        if (announcements != null) {
            for (i in 0 until announcements.length()) {
                val item = announcements.optJSONObject(i)
                if (item != null) {
                    announcementFromJson(item, i)?.let(output::add)
                } else {
                    // Plain string entries become announcements with an index-based id and the
                    // default "Server Status" title.
                    val fallbackMessage = announcements.optString(i).trim()
                    if (fallbackMessage.isNotBlank()) {
                        output.add(
                            Announcement(
                                id = "remote-announcement-$i",
                                title = "Server Status",
                                message = fallbackMessage,
                                tone = BannerTone.INFO,
                                showOnHome = true
                            )
                        )
                    }
                }
            }
        }

        if (output.isEmpty()) {
            val singleObject = listOf(
                "announcement",
                "server_status",
                "status_message",
                "banner",
                "notice",
                "notification",
                "server_notice"
            ).firstNotNullOfOrNull { root.optJSONObject(it) }

            if (singleObject != null) {
                announcementFromJson(singleObject, 0)?.let(output::add)
            }
        }

        if (output.isEmpty()) {
            val message = listOf(
                root.optString("announcement_message"),
                root.optString("announcement"),
                root.optString("server_message"),
                root.optString("server_status"),
                root.optString("status_message"),
                root.optString("status_text"),
                root.optString("ticker"),
                root.optString("banner"),
                root.optString("notice"),
                root.optString("notification"),
                root.optString("serverStatus"),
                root.optString("serverMessage")
            ).firstOrNull { it.isNotBlank() }

            if (!message.isNullOrBlank()) {
                output.add(
                    Announcement(
                        id = root.optString("announcement_id").ifBlank { "server-status" },
                        title = listOf(
                            root.optString("announcement_title"),
                            root.optString("server_status_title")
                        ).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "Server Status" },
                        message = message,
                        tone = parseTone(root.optString("announcement_tone").ifBlank { root.optString("status_tone") }),
                        showOnHome = true
                    )
                )
            }
        }

        // Duplicates are dropped, keeping the first. They are compared by id, or by title|message
        // when the id is blank.
        val seen = HashSet<String>()
        return output.filter { announcement ->
            val key = announcement.id.ifBlank { announcement.title + "|" + announcement.message }
            seen.add(key)
        }
    }

    private fun announcementFromJson(item: JSONObject, index: Int): Announcement? {
        val message = listOf(
            item.optString("message"),
            item.optString("text"),
            item.optString("body"),
            item.optString("status"),
            item.optString("content"),
            item.optString("description")
        ).firstOrNull { it.isNotBlank() }.orEmpty()

        // An item with no message text in any of the six fields is dropped, not shown with an
        // empty body.
        if (message.isBlank()) return null

        return Announcement(
            id = item.optString("id").ifBlank { "remote-announcement-${index}" },
            title = listOf(
                item.optString("title"),
                item.optString("name"),
                item.optString("label")
            ).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "Server Status" },
            message = message,
            tone = parseTone(item.optString("tone").ifBlank { item.optString("style") }),
            showOnHome = if (item.has("show_on_home")) item.optBoolean("show_on_home", true) else item.optBoolean("showOnHome", true)
        )
    }

    /**
     * Unknown or blank tones fall back to INFO.
     */
    private fun parseTone(value: String): BannerTone = when (value.trim().uppercase()) {
        "WARN", "WARNING" -> BannerTone.WARNING
        "ERROR", "DANGER" -> BannerTone.ERROR
        "PROMO", "PROMOTION", "OFFER" -> BannerTone.PROMO
        else -> BannerTone.INFO
    }


    internal fun parseMatches(root: JSONObject): List<MatchItem> {
        val keys = listOf("matches", "fixtures", "games", "match_schedule", "matchSchedule", "schedule", "today_matches", "todayMatches", "football_matches", "footballMatches")
        // Top-level arrays are checked under every key before any object is tried. An object under
        // a key is searched for a nested list using the second key list, in order.
        val matchesArray = keys.firstNotNullOfOrNull { key -> root.optJSONArray(key) }
            ?: keys.firstNotNullOfOrNull { key -> root.optJSONObject(key) }?.let { nested ->
                listOf("items", "matches", "fixtures", "games", "rows", "data", "schedule", "events", "list")
                    .firstNotNullOfOrNull { key -> nested.optJSONArray(key) }
            }
            ?: return emptyList()
        val output = mutableListOf<MatchItem>()
        for (i in 0 until matchesArray.length()) {
            val item = matchesArray.optJSONObject(i) ?: continue
            val homeObject = item.optJSONObject("home") ?: item.optJSONObject("home_team")
            val awayObject = item.optJSONObject("away") ?: item.optJSONObject("away_team")
            val competitionObject = item.optJSONObject("competition") ?: item.optJSONObject("league")
            val homeName = listOf(
                item.optString("home_name"),
                item.optString("home_team"),
                homeObject?.optString("name").orEmpty(),
                item.optString("home")
            ).firstOrNull { it.isNotBlank() }.orEmpty()
            val awayName = listOf(
                item.optString("away_name"),
                item.optString("away_team"),
                awayObject?.optString("name").orEmpty(),
                item.optString("away")
            ).firstOrNull { it.isNotBlank() }.orEmpty()
            // Items missing either team name are dropped, so every MatchItem has both teams.
            if (homeName.isBlank() || awayName.isBlank()) continue
            val startEpochMs = matchEpochMs(item)
            val competition = listOf(
                item.optString("competition_name"),
                item.optString("league_name"),
                competitionObject?.optString("name").orEmpty(),
                item.optString("competition"),
                item.optString("league")
            ).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "Match" }
            val status = listOf(item.optString("status"), item.optString("state"))
                .firstOrNull { it.isNotBlank() }
                ?.uppercase()
                .orEmpty()
                .ifBlank { if (startEpochMs > System.currentTimeMillis()) "UPCOMING" else "LIVE" }
            output.add(
                MatchItem(
                    id = item.optString("id").ifBlank { "remote-match-$i-$startEpochMs" },
                    sport = listOf(item.optString("sport"), item.optString("sport_name")).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "Football" },
                    competition = competition,
                    competitionId = listOf(
                        item.optString("league_id"),
                        item.optString("idLeague"),
                        competitionObject?.optString("id").orEmpty()
                    ).firstOrNull { it.isNotBlank() },
                    homeTeam = homeName,
                    awayTeam = awayName,
                    startEpochMs = startEpochMs,
                    status = status,
                    score = firstNonBlank(item.optString("score"), item.optString("result"))
                        .takeIf { it.isNotBlank() && !it.equals("null", true) && !it.equals("none", true) },
                    homeLogoUrl = listOf(
                        item.optString("home_logo"),
                        homeObject?.optString("logo").orEmpty(),
                        homeObject?.optString("badge").orEmpty()
                    ).firstOrNull { it.isNotBlank() },
                    awayLogoUrl = listOf(
                        item.optString("away_logo"),
                        awayObject?.optString("logo").orEmpty(),
                        awayObject?.optString("badge").orEmpty()
                    ).firstOrNull { it.isNotBlank() },
                    competitionLogoUrl = listOf(
                        item.optString("competition_logo"),
                        item.optString("league_logo"),
                        competitionObject?.optString("logo").orEmpty()
                    ).firstOrNull { it.isNotBlank() },
                    homeVisible = if (item.has("home_visible")) item.optBoolean("home_visible", true) else true
                )
            )
        }
        // Output is ordered by start time, ascending, whatever order the server sent.
        return output.sortedBy { it.startEpochMs }
    }

    private fun matchEpochMs(item: JSONObject): Long {
        listOf("start_epoch_ms", "start_ms", "start_epoch", "timestamp", "start_time").forEach { key ->
            val value = item.opt(key) ?: return@forEach
            val raw = when (value) {
                is Number -> value.toLong()
                else -> value.toString().trim().toLongOrNull() ?: return@forEach
            }
            // Values small enough to be epoch seconds are converted to milliseconds.
            return if (raw in 1..9_999_999_999L) raw * 1000L else raw
        }
        // When no key yields a number, the match is dated "now". Because of that, it gets the LIVE
        // status below unless the server sends a status.
        return System.currentTimeMillis()
    }

    private fun normalizeMetadataImageUrl(value: String): String? {
        val trimmed = value.trim()
        // optString renders a JSON null as the text "null", so that text and "none" are treated as
        // no image.
        if (trimmed.isBlank() || trimmed.equals("null", true) || trimmed.equals("none", true)) return null
        return when {
            trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true) -> trimmed
            trimmed.startsWith("//") -> "https:$trimmed"
            // Bare paths are treated as TMDB image paths.
            trimmed.startsWith("/") -> "https://image.tmdb.org/t/p/w342$trimmed"
            else -> trimmed
        }
    }

    private fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    private fun formBody(vararg fields: Pair<String, String>): String = fields.joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }

    private class RetryableApiException(message: String) : IOException(message)

    private fun request(method: String, url: String, body: String? = null, contentType: String = "application/json; charset=utf-8"): JSONObject {
        // Only GET requests are retried, and only on I/O or server-side failures.
        val maxAttempts = if (method.equals("GET", ignoreCase = true)) RemoteRuntimeSettings.apiRetryCount else 1
        var lastError: Throwable? = null
        /**
         * The repeat count is clamped to 1..4, but the last-attempt check uses the unclamped
         * value. With an apiRetryCount of 0, one attempt still runs and its failure is rethrown at
         * once. With a value above 4, the fourth failure only sleeps, and the loop then ends by
         * throwing lastError.
         */
        repeat(maxAttempts.coerceIn(1, 4)) { attempt ->
            try {
                // requestOnce returns the parsed JSON only for a 2xx reply. Every other outcome
                // throws, so a successful return here always ends the loop.
                return requestOnce(method, url, body, contentType)
            } catch (error: Throwable) {
                lastError = error
                // Retries happen only for I/O failures, which include RetryableApiException (5xx
                // replies). Redirects, 4xx replies and parse failures on non-5xx codes are
                // IllegalStateException and propagate on the first attempt.
                val retryable = error is IOException || error is RetryableApiException
                if (!retryable || attempt >= maxAttempts - 1) throw error
                // The backoff is 350 ms after the first failure and 700 ms after each later one.
                // Three attempts therefore sleep 350 + 700 = 1050 ms in total before the final
                // error. Thread.sleep blocks the calling IO thread.
                Thread.sleep(if (attempt == 0) 350L else 700L)
            }
        }
        /**
         * This is reached only when the clamped loop runs out without throwing. The last caught
         * error is rethrown, so the caller sees the real cause.
         */
        throw lastError ?: IllegalStateException("API request failed")
    }

    private fun requestOnce(method: String, url: String, body: String?, contentType: String): JSONObject {
        val requestBodyBytes = body?.toByteArray(Charsets.UTF_8)
        // The clamp keeps the timeout at 4–30 s whatever the remote settings hold. This matches
        // the 4..30 range that parseRemoteUiConfig applies to api_timeout_seconds.
        val timeoutMs = RemoteRuntimeSettings.apiTimeoutMs.coerceIn(4_000, 30_000)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The connect timeout never exceeds 7 s, even when the read timeout is larger. With
            // apiTimeoutMs at 20,000, connect waits 7,000 ms and read waits 20,000 ms.
            connectTimeout = minOf(7_000, timeoutMs)
            readTimeout = timeoutMs
            // Redirects are not followed. Any 3xx is turned into an error below, with the Location
            // header included when present.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
            setRequestProperty("Connection", "close")
            if (requestBodyBytes != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                // Fixed-length streaming sends the exact byte count as Content-Length without
                // buffering. It has to be set before the connection is opened, which happens at
                // outputStream.
                setFixedLengthStreamingMode(requestBodyBytes.size)
            }
        }
        return try {
            if (requestBodyBytes != null) {
                connection.outputStream.use { it.write(requestBodyBytes) }
            }
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            if (code in 300..399) {
                throw IllegalStateException("API redirect $code" + if (location.isNullOrBlank()) "" else " -> $location")
            }
            // Non-2xx replies are read from errorStream so the server's JSON "error" text can be
            // surfaced. errorStream may be null, and that case falls through to the empty-response
            // error.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { BufferedReader(InputStreamReader(it)).readText() }.orEmpty()
            if (text.isBlank()) {
                // An empty body is retryable only for 5xx codes. An empty 2xx or 4xx reply fails
                // immediately.
                if (code >= 500) throw RetryableApiException("Empty API response ($code)")
                throw IllegalStateException("Empty API response ($code)")
            }
            val json = runCatching { JSONObject(text) }.getOrElse {
                // Non-JSON bodies are cut to 160 characters in the message so an HTML error page
                // cannot flood logs or UI text.
                if (code >= 500) throw RetryableApiException("Non-JSON API response ($code): ${text.take(160)}")
                throw IllegalStateException("Non-JSON API response ($code): ${text.take(160)}")
            }
            if (code !in 200..299) {
                // A JSON error reply without an "error" field is reported as "API error <code>",
                // for example "API error 403".
                val message = json.optString("error", "API error $code")
                if (code >= 500) throw RetryableApiException(message)
                throw IllegalStateException(message)
            }
            json
        } finally {
            // disconnect runs on every path, including thrown errors. With "Connection: close" set
            // above, no socket is kept for reuse.
            connection.disconnect()
        }
    }
}
