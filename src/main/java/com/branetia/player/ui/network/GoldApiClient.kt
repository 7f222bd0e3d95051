/*
 * Acts as the app's HTTP client for a remote control server. It registers the device and reads its
 * activation status and playlist sources, and fetches media metadata, home-screen configuration,
 * sports fixtures, team artwork and message feeds. It also posts issue reports and maintenance
 * acknowledgements, and syncs resume positions, live category order and recent channels for a
 * linked cloud profile. Every call ends in request, which retries failed GETs, and requestOnce,
 * which opens one HttpURLConnection, refuses redirects and parses the body as a JSONObject. Public
 * calls run on Dispatchers.IO and turn failures into null, false or an error value. Many first
 * call ensureActiveForControlApi, which adds a full deviceStatus round trip before the real
 * request.
 */
package com.branetia.player.ui.network

import com.branetia.player.ui.data.Announcement
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.BannerTone
import com.branetia.player.ui.data.CastMember
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.ContentRefreshScope
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.CrossPlatformCloudConfig
import com.branetia.player.ui.data.FeatureFlags
import com.branetia.player.ui.data.MatchItem
import com.branetia.player.ui.data.PlaylistProfile
import com.branetia.player.ui.data.RemoteRuntimeSettings
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.RuntimeTuning
import com.branetia.player.ui.data.ServerHealth
import com.branetia.player.ui.data.ServerStatusSnapshot
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SourceType

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Comparator
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
/**
 * Holds only the two immutable key sets, so no mutable state is shared between calls; each request
 * opens and closes its own connection.
 */
object GoldApiClient {

    /**
     * Keys that mark a JSON node as announcement-bearing for findObjectContainingAny in
     * remoteHomeContent. parseAnnouncements reads each of these keys, as an array, a single object
     * or a plain string, so a key added here also needs handling there.
     */
    private val ANNOUNCEMENT_KEYS = setOf(
        "announcements", "messages", "server_messages", "notices", "banners", "announcement", "server_status",
        "status_message", "announcement_message", "server_message", "status_text", "ticker", "banner", "notice",
        "notification", "server_notice", "serverStatus", "serverMessage"
    )

    /**
     * Same names as the local keys list in parseMatches; findObjectContainingAny uses this set to
     * find the node that parseMatches then reads, so the two lists have to change together.
     */
    private val MATCH_KEYS = setOf(
        "matches", "fixtures", "games", "match_schedule", "matchSchedule", "schedule", "today_matches",
        "todayMatches", "football_matches", "footballMatches"
    )

    /**
     * Posts the registration form once, since request retries only GETs. The Result succeeds with
     * the server's recovery_bound flag, or fails with the server's error text, an I/O error or a
     * JSON parse error.
     */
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
            // Every field is sent even when empty, for example "recovery_proof=" with no value.
            // identity_version is always the fixed value 3, and each key and value is URL-encoded
            // on its own before the pairs are joined with '&'.
            val body = listOf(
                "device_id" to deviceId,
                "device_key" to key,
                "platform" to platform,
                "app_version" to appVersion,
                "recovery_proof" to recoveryProof,
                "previous_device_key" to previousDeviceKey,
                "identity_proof" to identityProof,
                "identity_version" to "3"
            ).joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
            val json = GoldApiClient.request(
                "POST",
                ControlApiConfig.apiUrl("/v1/devices/register.php"),
                body,
                "application/x-www-form-urlencoded; charset=utf-8"
            )
            // A reply without an "ok" field counts as a failure. error() throws
            // IllegalStateException, which runCatching turns into a failed Result carrying the
            // server's message.
            if (!json.optBoolean("ok", false)) {
                error(json.optString("error", "Registration failed"))
            }
            // Falls back to false when the server leaves the field out.
            json.optBoolean("recovery_bound", false)
        }
    }

    /**
     * Builds a ContentRefreshConfig field by field, so each missing or malformed key falls back to
     * its own default instead of dropping the whole object. deviceStatus uses it for the status
     * reply and parseRemoteUiConfig for the UI config.
     */
    internal fun parseContentRefresh(obj: JSONObject?): ContentRefreshConfig {
        val defaults = ContentRefreshConfig()
        if (obj == null) return defaults

        // Only a key that is present is read. Booleans pass through, numbers are true when
        // non-zero, and strings are true only for the listed tokens once trimmed and lowercased.
        // For example, " Yes" becomes true, 0 becomes false, and a JSON null, which prints as
        // "null", becomes false.
        fun bool(name: String, fallback: Boolean): Boolean {
            if (!obj.has(name)) return fallback
            return when (val raw = obj.opt(name)) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                else -> raw.toString().trim().lowercase() in setOf("1", "true", "yes", "on", "enabled")
            }
        }

        // A missing key or text that does not parse takes the fallback, and the fallback is
        // clamped as well. A fractional number is truncated, so 45.9 becomes 45.
        fun int(name: String, fallback: Int, min: Int, max: Int): Int {
            val parsed = when (val raw = obj.opt(name)) {
                is Number -> raw.toInt()
                else -> raw?.toString()?.trim()?.toIntOrNull()
            }
            // Clamping examples: a periodic interval of 10 becomes 30 and "720" becomes 360; an
            // hour of 24 becomes 23.
            return (parsed ?: fallback).coerceIn(min, max)
        }

        // Needs a nested JSON object under the name; anything else, including a boolean or a
        // string, keeps the whole fallback scope.
        fun scope(name: String, fallback: ContentRefreshScope): ContentRefreshScope {
            val scopeObj = obj.optJSONObject(name) ?: return fallback
            // Same truthiness rules as bool, but a flag that is absent inherits the matching flag
            // of the fallback scope, so {"live": false} changes only the live flag.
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
            return if (parsed.isEmpty) fallback else parsed
        }

        // Arguments are positional and must follow the ContentRefreshConfig constructor order. The
        // two command fields do not use the defaults object: when missing they become 0, and
        // negative values are raised to 0.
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

    /**
     * Returns null unless a positive generation is present, so an object with no generation, or
     * with generation 0, is treated as no command at all.
     */
    internal fun parseMaintenance(obj: JSONObject?): DeviceMaintenanceCommand? {
        if (obj == null) return null
        val generation = obj.optLong("generation", 0L)
        if (generation <= 0L) return null
        // An unrecognised action still gives a command, with UNKNOWN and the server's generation,
        // so the caller sees the generation even when it cannot act on the action.
        val action = when (obj.optString("action").trim().lowercase()) {
            "clear_cache" -> DeviceMaintenanceAction.CLEAR_CACHE
            "full_reset" -> DeviceMaintenanceAction.FULL_RESET
            "refresh_content" -> DeviceMaintenanceAction.REFRESH_CONTENT
            "force_resync" -> DeviceMaintenanceAction.FORCE_RESYNC
            "reset_library" -> DeviceMaintenanceAction.RESET_LIBRARY
            else -> DeviceMaintenanceAction.UNKNOWN
        }
        // requested_at is passed through unchecked and becomes 0 when missing.
        return DeviceMaintenanceCommand(action, generation, obj.optLong("requested_at", 0L))
    }

    /**
     * Asks the status endpoint about this device, with the id and key in the query string. The
     * outcome is Error when ok is not true, Waiting when activated is not true, and otherwise
     * Activated with the parsed sources. Every exception becomes Error with its message, or
     * "Connection failed", so the function itself returns a status rather than throwing.
     */
    suspend fun deviceStatus(deviceId: String, key: String): DeviceActivationStatus = withContext(Dispatchers.IO) {
        runCatching {
            val encodedId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedKey = URLEncoder.encode(key, "UTF-8")
            val response = GoldApiClient.request(
                method = "GET",
                url = ControlApiConfig.apiUrl("/v1/devices/status.php?device_id=$encodedId&device_key=$encodedKey")
            )
            if (!response.optBoolean("ok", false)) {
                return@runCatching DeviceActivationStatus.Error(response.optString("error", "Status failed"))
            }
            if (!response.optBoolean("activated", false)) {
                return@runCatching DeviceActivationStatus.Waiting
            }
            // Accepts either "sources" or "playlists" as the array name, and prefers "sources"
            // when both are present.
            val sourcesArray = response.optJSONArray("sources") ?: response.optJSONArray("playlists")
            val profiles = buildList {
                if (sourcesArray != null) {
                    for (index in 0 until sourcesArray.length()) {
                        val item = sourcesArray.optJSONObject(index) ?: continue
                        // The whole response goes in as well so that parseSource can fall back to
                        // the subscription or top-level expiry.
                        val source = parseSource(response, item)
                        // Skipped entries still use up their array position for naming. If entry 0
                        // is not configured and entry 1 has no name, entry 1 becomes "Gold Pro".
                        if (!source.isConfigured) continue
                        val name = item.optString("name").ifBlank {
                            when (index) {
                                0 -> "Gold"
                                1 -> "Gold Pro"
                                2 -> "Gold VIP"
                                else -> "Gold ${index + 1}"
                            }
                        }
                        add(PlaylistProfile(name, source))
                    }
                }
            }
            // An explicit "source" object wins. Otherwise the first configured profile is used,
            // and with neither the device is reported as an error even though it is activated.
            val source = response.optJSONObject("source")?.let { parseSource(response, it) }
                ?: profiles.firstOrNull()?.source
                ?: return@runCatching DeviceActivationStatus.Error("Activated device has no source")
            val refresh = GoldApiClient.parseContentRefresh(response.optJSONObject("content_refresh"))
            // Profile sources have already passed this test, so it only rejects an explicit
            // "source" object that lacks its settings.
            if (!source.isConfigured) {
                return@runCatching DeviceActivationStatus.Error("Source configuration is incomplete")
            }
            val maintenance = GoldApiClient.parseMaintenance(response.optJSONObject("maintenance"))
            DeviceActivationStatus.Activated(
                source = source,
                profiles = profiles.ifEmpty { listOf(PlaylistProfile("Gold", source)) },
                refreshPolicy = refresh,
                maintenance = maintenance
            )
        }.getOrElse { DeviceActivationStatus.Error(it.message ?: "Connection failed") }
    }

    /**
     * Maps one JSON source object to a SourceConfig. The type is matched without regard to case,
     * and any other value becomes NONE. Missing strings come through as "" from optString.
     */
    private fun parseSource(response: JSONObject, src: JSONObject): SourceConfig {
        val type = when (src.optString("type").lowercase(Locale.ROOT)) {
            "xtream" -> SourceType.XTREAM
            "m3u" -> SourceType.M3U
            else -> SourceType.NONE
        }
        val sourceUrl = src.optString("url")
        val domain = src.optString("base_url")
        val username = src.optString("username")
        val password = src.optString("password")
        // Expiry falls back from the source to the subscription, then to the top-level response
        val expiresAt = src.optLong("expires_at", 0L).takeIf { it > 0L }
            ?: response.optJSONObject("subscription")?.optLong("expires_at", 0L)?.takeIf { it > 0L }
            ?: response.optLong("expires_at", 0L).takeIf { it > 0L }
        return SourceConfig(
            type = type,
            m3uUrl = sourceUrl,
            baseUrl = domain,
            username = username,
            password = password,
            expiresAtEpochSeconds = expiresAt
        )
    }

    /**
     * Needs an activated device, then does a GET on the metadata endpoint by title, type and
     * optional year. It returns null on any failure, on ok not true, on an explicit enabled false,
     * or when "data" is missing. Cast, genres and images are localized and cleaned below.
     */
    suspend fun mediaMetadata(
        title: String,
        year: Int?,
        type: ContentType,
        deviceId: String,
        deviceKey: String,
        languageCode: String = "en"
    ): ExternalMediaMetadata? = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            // Matches any character in the Arabic Unicode block. Below it decides whether the raw
            // name or role counts as the Arabic or the English form.
            val arabicRegex = Regex("[\u0600-\u06FF]")
            val encodedTitle = URLEncoder.encode(title, "UTF-8")
            val yearQuery = year?.let { "&year=$it" }.orEmpty()
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            // Only "ar" is sent as-is; any other code, such as "fr", is sent as "en". The same
            // value goes in both the language and lang parameters.
            val language = languageCode.lowercase().takeIf { it == "ar" } ?: "en"
            val encodedLanguage = URLEncoder.encode(language, "UTF-8")
            val typeValue = type.name.lowercase()
            val payload = GoldApiClient.request(
                method = "GET",
                url = ControlApiConfig.apiUrl("/v1/metadata/media/?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&title=$encodedTitle&type=$typeValue$yearQuery&language=$encodedLanguage&lang=$encodedLanguage")
            )
            // "enabled" is true when absent, so only an explicit false hides the metadata.
            if (!payload.optBoolean("ok", false) || !payload.optBoolean("enabled", true)) return@runCatching null

            val data = payload.optJSONObject("data") ?: return@runCatching null
            val cast = data.optJSONArray("cast")?.let { items ->
                buildList {
                    for (index in 0 until items.length()) {
                        val castObj = items.optJSONObject(index) ?: continue
                        val rawName = castObj.optString("name")
                        // Explicit English fields come first, and the raw name is used only when
                        // it has no Arabic characters. For a raw name written in Arabic with no
                        // name_en, englishName ends up empty and the display name below falls back
                        // to the raw Arabic text.
                        val englishName = listOf(
                            castObj.optString("name_en"),
                            castObj.optString("english_name"),
                            castObj.optString("original_name"),
                            rawName.takeUnless { arabicRegex.containsMatchIn(it) }.orEmpty()
                        ).firstOrNull { it.isNotBlank() }.orEmpty()
                        val arabicName = listOf(
                            castObj.optString("name_ar"),
                            castObj.optString("arabic_name"),
                            rawName.takeIf { arabicRegex.containsMatchIn(it) }.orEmpty()
                        ).firstOrNull { it.isNotBlank() }.orEmpty()
                        // Compares the caller's original code without case, so "AR" also picks the
                        // Arabic forms; every other code picks the English forms.
                        val displayName = if (languageCode.equals("ar", ignoreCase = true)) {
                            arabicName.ifBlank { rawName }
                        } else {
                            englishName.ifBlank { rawName }
                        }
                        // Roles follow the same split as names, with role_en or role_ar first,
                        // then the raw role only on the matching side of the Arabic test, and
                        // finally the raw role whatever its script.
                        val role = run {
                            val rawRole = castObj.optString("role")
                            val englishRole = listOf(
                                castObj.optString("role_en"),
                                rawRole.takeUnless { arabicRegex.containsMatchIn(it) }.orEmpty()
                            ).firstOrNull { it.isNotBlank() }.orEmpty()
                            val arabicRole = listOf(
                                castObj.optString("role_ar"),
                                rawRole.takeIf { arabicRegex.containsMatchIn(it) }.orEmpty()
                            ).firstOrNull { it.isNotBlank() }.orEmpty()
                            if (languageCode.equals("ar", ignoreCase = true)) {
                                arabicRole.ifBlank { rawRole }
                            } else {
                                englishRole.ifBlank { rawRole }
                            }
                        }
                        // A cast entry with no usable name is dropped; an empty role is allowed.
                        if (displayName.isBlank()) continue
                        add(
                            CastMember(
                                name = displayName,
                                role = role,
                                photoUrl = sequenceOf(
                                    castObj.optString("photo"),
                                    castObj.optString("photo_url"),
                                    castObj.optString("profile_url"),
                                    castObj.optString("profile_path"),
                                    castObj.optString("image")
                                ).firstNotNullOfOrNull(GoldApiClient::normalizeMetadataImageUrl)
                            )
                        )
                    }
                }
            }.orEmpty()
            // Genre array items may be strings or objects with localized names; other item types
            // are ignored. The names are then trimmed, blanks are dropped and duplicates are
            // removed in first-seen order.
            val genres = data.optJSONArray("genres")?.let { items ->
                buildList {
                    for (index in 0 until items.length()) {
                        val item = items.opt(index)
                        when (item) {
                            is String -> item.trim().takeIf { it.isNotBlank() }?.let(::add)
                            is JSONObject -> add(
                                if (languageCode.equals("ar", ignoreCase = true)) {
                                    item.optString("name_ar").ifBlank { item.optString("name") }
                                } else {
                                    item.optString("name_en").ifBlank { item.optString("name") }
                                }.trim()
                            )
                        }
                    }
                }.mapNotNull { name -> name.trim().takeIf { value -> value.isNotBlank() } }.distinct()
            } ?: data.optString("genre")
                .split(',', '/', '|')
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()

            ExternalMediaMetadata(
                posterUrl = GoldApiClient.normalizeMetadataImageUrl(data.optString("poster")),
                backdropUrl = GoldApiClient.normalizeMetadataImageUrl(data.optString("backdrop")),
                overview = data.optString("overview"),
                rating = data.optDouble("rating", 0.0).takeIf { it > 0.0 },
                year = data.optInt("year", 0).takeIf { it > 0 },
                genres = genres,
                cast = cast
            )
        }.getOrNull()
    }

    /**
     * Fetches the home-screen payload from the extensionless UI config endpoint first, then the
     * .php one. distinct() removes the second when apiUrl maps both to the same URL. Each attempt
     * runs its own activation check. The function returns null only when every endpoint fails or
     * yields nothing usable.
     */
    suspend fun remoteHomeContent(
        deviceId: String,
        deviceKey: String,
        languageCode: String = "en"
    ): RemoteHomeContent? = withContext(Dispatchers.IO) {
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
        // Only Arabic is served as-is; every other language falls back to English.
        val lang = languageCode.lowercase(Locale.ROOT).takeIf { it == "ar" } ?: "en"
        val encodedLang = URLEncoder.encode(lang, "UTF-8")
        val endpoints = listOf(ControlApiConfig.apiUrl("/v1/config/ui"), ControlApiConfig.apiUrl("/v1/config/ui.php")).distinct()

        // Try each endpoint in turn; the first one yielding usable content wins.
        for (endpoint in endpoints) {
            val parsed = runCatching {
                ensureActiveForControlApi(deviceId, deviceKey)
                val json = GoldApiClient.request(
                    "GET",
                    "$endpoint?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&language=$encodedLang&lang=$encodedLang&legacy_matches=0"
                )
                // Missing "ok" is accepted here; only an explicit false rejects the reply and
                // moves on to the next endpoint.
                if (json.has("ok") && !json.optBoolean("ok", false)) return@runCatching null

                // The two searches run separately over the whole tree, and either may return the
                // root itself when the keys sit at top level.
                val announcementsNode = GoldApiClient.findObjectContainingAny(json, GoldApiClient.ANNOUNCEMENT_KEYS)
                val matchesNode = GoldApiClient.findObjectContainingAny(json, GoldApiClient.MATCH_KEYS)
                val uiConfig = GoldApiClient.parseRemoteUiConfig(json)

                // Found nodes are parsed even when they produce empty lists, so the caller
                // receives an empty list, not null, in that case.
                if (announcementsNode != null || matchesNode != null || uiConfig != null) {
                    RemoteHomeContent(
                        announcementsNode?.let { GoldApiClient.parseAnnouncements(it) },
                        matchesNode?.let { GoldApiClient.parseMatches(it) },
                        uiConfig
                    )
                } else {
                    null
                }
            }.getOrNull()

            if (parsed != null) return@withContext parsed
        }
        null
    }

    /**
     * Needs activation, then does a GET on the sports feed. It returns null on failure or an
     * explicit ok false, an empty list when the feed is disabled, and otherwise the matches parsed
     * from the root and sorted by start time.
     */
    suspend fun sportsFeed(
        deviceId: String,
        deviceKey: String,
        timezoneOffsetMinutes: Int
    ): List<MatchItem>? = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            // Clamp to the valid UTC offset range of +/-14 hours.
            val tzOffsetMinutes = timezoneOffsetMinutes.coerceIn(-840, 840)
            val json = GoldApiClient.request(
                "GET",
                ControlApiConfig.apiUrl("/v1/sports/feed.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&tz_offset_minutes=$tzOffsetMinutes")
            )
            if (json.has("ok") && !json.optBoolean("ok", false)) return@runCatching null
            if (!json.optBoolean("enabled", true)) return@runCatching emptyList<MatchItem>()
            GoldApiClient.parseMatches(json)
        }.getOrNull()
    }

    /**
     * Times one deviceStatus call with the monotonic nanosecond clock and converts to
     * milliseconds; for example 1,250,000,000 ns becomes 1250 ms. The status is then turned into a
     * short reachability label.
     */
    suspend fun probeControlApi(deviceId: String, deviceKey: String): ControlApiProbe = withContext(Dispatchers.IO) {
        val start = System.nanoTime()
        val result = runCatching { GoldApiClient.deviceStatus(deviceId, deviceKey) }
        val latency = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(0L)
        result.fold(
            onSuccess = { status ->
                ControlApiProbe(
                    true,
                    latency,
                    when (status) {
                        // Waiting stands for any reply where activated is not true, so a device
                        // that was never activated and one that was deactivated show the same
                        // text.
                        DeviceActivationStatus.Waiting -> "Reachable • device waiting/deactivated"
                        is DeviceActivationStatus.Activated -> "Reachable • device active"
                        is DeviceActivationStatus.Error -> "Reachable • API returned error"
                        else -> "Reachable"
                    }
                )
            },
            onFailure = { error ->
                ControlApiProbe(
                    false,
                    latency,
                    error.message ?: "Unreachable"
                )
            }
        )
    }

    /**
     * Needs activation, then posts one issue form. Free-text fields are cut to fixed lengths, such
     * as 120 characters for the issue and 8000 for diagnostics, and a null season or episode is
     * sent empty. The form is tried on each endpoint until one accepts it; otherwise the Result
     * fails with the last error.
     */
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
            val body = pairs.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            val endpoints = listOf(
                ControlApiConfig.apiUrl("/v1/reports/issue"),
                ControlApiConfig.apiUrl("/v1/reports/issue.php")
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
                // Accepts the report when "ok" is missing or true. An explicit false is recorded
                // as the failure, and the next endpoint is tried.
                if (!json.has("ok") || json.optBoolean("ok", false)) return@runCatching
                lastFailure = IllegalStateException(json.optString("error", "Report rejected"))
            }
            // Rethrows either the last network error or the last rejection; the enclosing
            // runCatching turns it into a failed Result.
            throw lastFailure ?: IllegalStateException("Report endpoint unavailable")
        }
    }

    /**
     * Needs activation, then does a GET for team artwork by name. Blank badge, banner or league
     * values become null, and any failure, not-ok reply or disabled flag gives null overall.
     */
    suspend fun sportsTeamArtwork(
        team: String,
        deviceId: String,
        deviceKey: String
    ): SportsTeamArtwork? = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val encodedTeam = URLEncoder.encode(team, "UTF-8")
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val json = GoldApiClient.request(
                "GET",
                ControlApiConfig.apiUrl("/v1/sports/team/?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&name=$encodedTeam")
            )
            if (!json.optBoolean("ok", false) || !json.optBoolean("enabled", true)) return@runCatching null
            val data = json.optJSONObject("data") ?: return@runCatching null
            SportsTeamArtwork(
                data.optString("badge").takeIf { it.isNotBlank() },
                data.optString("banner").takeIf { it.isNotBlank() },
                data.optString("league").takeIf { it.isNotBlank() }
            )
        }.getOrNull()
    }

    /**
     * Polls the message feed with the last known generation; a negative value is sent as 0.
     * Announcements are parsed only when the server reports a change, so null there means nothing
     * new. The returned generation falls back to the one sent, so it can be passed back on the
     * next poll.
     */
    suspend fun messageFeed(
        deviceId: String,
        deviceKey: String,
        generation: Long,
        languageCode: String = "en"
    ): RemoteMessageFeed? = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val language = languageCode.lowercase().takeIf { it == "ar" } ?: "en"
            val encodedLanguage = URLEncoder.encode(language, "UTF-8")
            val payload = GoldApiClient.request(
                method = "GET",
                url = ControlApiConfig.apiUrl("/v1/messages/feed.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&generation=${generation.coerceAtLeast(0L)}&language=$encodedLanguage")
            )
            if (!payload.optBoolean("ok", false)) return@runCatching null

            val changed = payload.optBoolean("changed", false)
            RemoteMessageFeed(
                changed = changed,
                generation = payload.optLong("generation", generation).coerceAtLeast(0L),
                announcements = if (changed) GoldApiClient.parseAnnouncements(payload) else null
            )
        }.getOrNull()
    }

    /**
     * Confirms a maintenance command by sending its generation and its action name in lower case;
     * FULL_RESET, for example, goes out as "full_reset", the same token parseMaintenance reads.
     * Any failure, including a failed activation check, gives false.
     */
    suspend fun acknowledgeMaintenance(
        deviceId: String,
        deviceKey: String,
        command: DeviceMaintenanceCommand
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            ensureActiveForControlApi(deviceId, deviceKey)
            val form = listOf(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "generation" to command.generation.toString(),
                "action" to command.action.name.lowercase(Locale.ROOT)
            ).joinToString("&") { (key, value) -> "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}" }
            request(
                method = "POST",
                url = ControlApiConfig.apiUrl("/v1/devices/maintenance/ack.php"),
                body = form,
                contentType = "application/x-www-form-urlencoded; charset=utf-8"
            ).optBoolean("ok", false)
        }.getOrDefault(false)
    }

    /**
     * Reads the cloud profile link without an activation check. ok not true or any failure gives
     * null, and a negative device count is raised to 0.
     */
    suspend fun cloudProfileStatus(deviceId: String, deviceKey: String): CloudProfileStatus? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val resp = GoldApiClient.request(
                "GET",
                ControlApiConfig.apiUrl("/v1/cloud/profile.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey")
            )
            if (!resp.optBoolean("ok", false)) return@runCatching null
            CloudProfileStatus(
                linked = resp.optBoolean("linked", false),
                profileId = resp.optString("profile_id"),
                deviceCount = resp.optInt("device_count", 0).coerceAtLeast(0)
            )
        }.getOrNull()
    }

    /**
     * Asks the profile endpoint to create a link code. ok not true or any failure gives null, and
     * the device count is raised to at least 1.
     */
    suspend fun cloudCreateLinkCode(deviceId: String, deviceKey: String): CloudLinkCode? = withContext(Dispatchers.IO) {
        runCatching {
            val body = GoldApiClient.formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "action" to "create_code"
            )
            val data = request(
                method = "POST",
                url = ControlApiConfig.apiUrl("/v1/cloud/profile.php"),
                body = body,
                contentType = "application/x-www-form-urlencoded; charset=utf-8"
            )
            if (!data.optBoolean("ok", false)) return@runCatching null
            CloudLinkCode(
                code = data.optString("code"),
                expiresAtEpochSeconds = data.optLong("expires_at", 0L),
                profileId = data.optString("profile_id"),
                deviceCount = data.optInt("device_count", 1).coerceAtLeast(1)
            )
        }.getOrNull()
    }

    /**
     * Joins an existing cloud profile using a code that is trimmed and uppercased, so " ab12c " is
     * sent as "AB12C". A server error or thrown exception becomes the result's error text, with
     * "Unable to link device" when no message is available. Success always reports linked with at
     * least one device.
     */
    suspend fun cloudJoinProfileDetailed(deviceId: String, deviceKey: String, linkCode: String): CloudJoinResult = withContext(Dispatchers.IO) {
        runCatching {
            val body = GoldApiClient.formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "action" to "join",
                "code" to linkCode.trim().uppercase(Locale.ROOT)
            )
            val resp = GoldApiClient.request(
                method = "POST",
                url = ControlApiConfig.apiUrl("/v1/cloud/profile.php"),
                body = body,
                contentType = "application/x-www-form-urlencoded; charset=utf-8"
            )
            if (!resp.optBoolean("ok", false)) {
                CloudJoinResult(error = resp.optString("error", "Unable to link device"))
            } else {
                CloudJoinResult(
                    status = CloudProfileStatus(
                        linked = true,
                        profileId = resp.optString("profile_id"),
                        deviceCount = resp.optInt("device_count", 1).coerceAtLeast(1)
                    )
                )
            }
        }.getOrElse { throwable ->
            CloudJoinResult(error = throwable.message?.takeIf { it.isNotBlank() } ?: "Unable to link device")
        }
    }

    /**
     * Same as cloudJoinProfileDetailed, but drops the error text and keeps only the status, which
     * is null on failure.
     */
    suspend fun cloudJoinProfile(deviceId: String, deviceKey: String, linkCode: String): CloudProfileStatus? =
        cloudJoinProfileDetailed(deviceId, deviceKey, linkCode).status

    /**
     * Posts the unlink action; any thrown error, as well as ok not true, gives false.
     */
    suspend fun cloudUnlinkProfile(deviceId: String, deviceKey: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = GoldApiClient.formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "action" to "unlink"
            )
            val res = GoldApiClient.request(
                "POST",
                ControlApiConfig.apiUrl("/v1/cloud/profile.php"),
                body,
                "application/x-www-form-urlencoded; charset=utf-8"
            )
            res.optBoolean("ok", false)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Fetches all resume rows for the linked profile. It gives null on failure or ok not true, and
     * an empty list when "items" is absent. Rows without a content key, with a kind other than
     * movie or episode, or with a duration of 0 or less are skipped.
     */
    suspend fun cloudFetchState(deviceId: String, deviceKey: String): List<CloudResumeEntry>? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val url = ControlApiConfig.apiUrl("/v1/cloud/state.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey")
            val resp = GoldApiClient.request("GET", url)
            if (!resp.optBoolean("ok", false)) return@runCatching null
            val arr = resp.optJSONArray("items") ?: return@runCatching emptyList<CloudResumeEntry>()
            val allowedKinds = setOf("movie", "episode")
            buildList {
                for (i in 0 until arr.length()) {
                    val row = arr.optJSONObject(i) ?: continue
                    val contentKey = row.optString("content_key").trim()
                    val kind = row.optString("kind").trim().lowercase(Locale.ROOT)
                    if (contentKey.isBlank() || kind !in allowedKinds) continue
                    val durationMs = row.optLong("duration_ms", 0L).coerceAtLeast(0L)
                    if (durationMs <= 0L) continue
                    add(
                        CloudResumeEntry(
                            contentKey = contentKey,
                            kind = kind,
                            title = row.optString("title"),
                            seriesTitle = row.optString("series_title"),
                            year = row.optInt("year", 0).takeIf { y -> y > 0 },
                            season = row.optInt("season", -1).takeIf { s -> s >= 0 },
                            episode = row.optInt("episode", -1).takeIf { ep -> ep >= 0 },
                            mediaId = row.optString("media_id"),
                            parentMediaId = row.optString("parent_media_id"),
                            positionMs = row.optLong("position_ms", 0L).coerceIn(0L, durationMs),
                            durationMs = durationMs,
                            updatedAtMs = row.optLong("updated_at_ms", 0L).coerceAtLeast(0L),
                        )
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Looks up one resume row, by exact content key when given, otherwise by series prefix. With
     * neither it returns null without any request. limit=1 asks for a single row, and only the
     * first item is read, under the same row rules as cloudFetchState.
     */
    suspend fun cloudFetchContentState(
        deviceId: String,
        deviceKey: String,
        contentKey: String? = null,
        seriesPrefix: String? = null
    ): CloudResumeEntry? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val query = when {
                !contentKey.isNullOrBlank() -> "content_key=${URLEncoder.encode(contentKey, "UTF-8")}"
                !seriesPrefix.isNullOrBlank() -> "series_prefix=${URLEncoder.encode(seriesPrefix, "UTF-8")}"
                else -> return@runCatching null
            }
            val data = request(
                method = "GET",
                url = ControlApiConfig.apiUrl("/v1/cloud/state.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&$query&limit=1")
            )
            if (!data.optBoolean("ok", false)) return@runCatching null
            val row = data.optJSONArray("items")?.optJSONObject(0) ?: return@runCatching null
            val duration = row.optLong("duration_ms", 0L).coerceAtLeast(0L)
            val remoteKey = row.optString("content_key").trim()
            val kind = row.optString("kind").trim().lowercase(Locale.ROOT)
            if (duration <= 0L || remoteKey.isBlank() || kind !in setOf("movie", "episode")) return@runCatching null
            CloudResumeEntry(
                contentKey = remoteKey,
                kind = kind,
                title = row.optString("title"),
                seriesTitle = row.optString("series_title"),
                year = row.optInt("year", 0).takeIf { it > 0 },
                season = row.optInt("season", -1).takeIf { it >= 0 },
                episode = row.optInt("episode", -1).takeIf { it >= 0 },
                mediaId = row.optString("media_id"),
                parentMediaId = row.optString("parent_media_id"),
                positionMs = row.optLong("position_ms", 0L).coerceIn(0L, duration),
                durationMs = duration,
                updatedAtMs = row.optLong("updated_at_ms", 0L).coerceAtLeast(0L)
            )
        }.getOrNull()
    }

    /**
     * Reads the saved live category order for one profile slot and service group; it returns null
     * unless the reply is ok and the device is linked. Category names are trimmed, blanks are
     * dropped and duplicates removed in first-seen order, and blank echoed slot or group values
     * fall back to the requested ones.
     */
    suspend fun cloudFetchLiveOrder(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String
    ): CloudLiveOrder? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val data = request(
                method = "GET",
                url = ControlApiConfig.apiUrl("/v1/cloud/preferences.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&profile_slot=${URLEncoder.encode(profileSlot, "UTF-8")}&service_group=${URLEncoder.encode(serviceGroup, "UTF-8")}")
            )
            if (!data.optBoolean("ok", false) || !data.optBoolean("linked", false)) return@runCatching null
            val categories = data.optJSONArray("live_category_order")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val value = array.optString(index).trim()
                        if (value.isNotBlank()) add(value)
                    }
                }
            }.orEmpty().distinct()
            CloudLiveOrder(
                profileSlot = data.optString("profile_slot").ifBlank { profileSlot },
                serviceGroup = data.optString("service_group").ifBlank { serviceGroup },
                categoryNames = categories,
                updatedAtMs = data.optLong("updated_at_ms", 0L).coerceAtLeast(0L)
            )
        }.getOrNull()
    }

    /**
     * Pushes the live category order, removing duplicates before keeping at most 250 names, so 300
     * names containing 20 duplicates send the first 250 of the 280 unique ones. The list travels
     * as JSON array text inside one form field.
     */
    suspend fun cloudPushLiveOrder(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String,
        categoryNames: List<String>,
        updatedAtMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val order = JSONArray()
            categoryNames.distinct().take(250).forEach { order.put(it) }
            val body = GoldApiClient.formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "profile_slot" to profileSlot,
                "service_group" to serviceGroup,
                "live_category_order" to order.toString(),
                "updated_at_ms" to updatedAtMs.toString()
            )
            val resp = GoldApiClient.request(
                method = "POST",
                url = ControlApiConfig.apiUrl("/v1/cloud/preferences.php"),
                body = body,
                contentType = "application/x-www-form-urlencoded; charset=utf-8"
            )
            resp.optBoolean("ok", false)
        }.getOrDefault(false)
    }

    /**
     * Reads recently watched channels from the same preferences endpoint as the live order, with
     * the same ok and linked test. Entries without a media id are skipped, and the list is
     * deduplicated by media id, keeping the first, and capped at 40.
     */
    suspend fun cloudFetchRecentChannels(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String
    ): List<CloudRecentChannel>? = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
            val encodedProfileSlot = URLEncoder.encode(profileSlot, "UTF-8")
            val encodedServiceGroup = URLEncoder.encode(serviceGroup, "UTF-8")
            val resp = GoldApiClient.request(
                "GET",
                ControlApiConfig.apiUrl("/v1/cloud/preferences.php?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&profile_slot=$encodedProfileSlot&service_group=$encodedServiceGroup")
            )
            if (!resp.optBoolean("ok", false) || !resp.optBoolean("linked", false)) return@runCatching null
            val arr = resp.optJSONArray("recent_channels") ?: return@runCatching emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val mediaId = item.optString("media_id").trim()
                    if (mediaId.isBlank()) continue
                    add(CloudRecentChannel(mediaId, item.optString("title")))
                }
            }.distinctBy { it.mediaId }.take(40)
        }.getOrNull()
    }

    /**
     * Pushes recent channels with the same dedup-then-40 limit used when reading. The timestamp
     * goes in its own recent_channels_updated_at_ms field, separate from the live order's
     * updated_at_ms. Any thrown error gives false.
     */
    suspend fun cloudPushRecentChannels(
        deviceId: String,
        deviceKey: String,
        profileSlot: String,
        serviceGroup: String,
        channels: List<CloudRecentChannel>,
        updatedAtMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val arr = JSONArray()
            channels
                .distinctBy { it.mediaId }
                .take(40)
                .forEach { ch ->
                    arr.put(
                        JSONObject().apply {
                            put("media_id", ch.mediaId)
                            put("title", ch.title)
                        }
                    )
                }
            val body = GoldApiClient.formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "profile_slot" to profileSlot,
                "service_group" to serviceGroup,
                "recent_channels" to arr.toString(),
                "recent_channels_updated_at_ms" to updatedAtMs.toString()
            )
            val res = GoldApiClient.request(
                "POST",
                ControlApiConfig.apiUrl("/v1/cloud/preferences.php"),
                body,
                "application/x-www-form-urlencoded; charset=utf-8"
            )
            res.optBoolean("ok", false)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Uploads resume rows as one JSON batch. An empty list returns true without any request.
     * Otherwise the 40 most recently updated rows are sent, so 50 rows lose the 10 oldest, and
     * null year, season or episode keys are left out of each row.
     */
    suspend fun cloudPushStateBatch(deviceId: String, deviceKey: String, rows: List<CloudResumeEntry>): Boolean = withContext(Dispatchers.IO) {
        if (rows.isEmpty()) return@withContext true
        try {
            val arr = JSONArray()
            rows.sortedByDescending { it.updatedAtMs }.take(40).forEach { entry ->
                val row = JSONObject().apply {
                    put("content_key", entry.contentKey)
                    put("kind", entry.kind)
                    put("title", entry.title)
                    put("series_title", entry.seriesTitle)
                    entry.year?.let { put("year", it) }
                    entry.season?.let { put("season", it) }
                    entry.episode?.let { put("episode", it) }
                    put("media_id", entry.mediaId)
                    put("parent_media_id", entry.parentMediaId)
                    put("position_ms", entry.positionMs)
                    put("duration_ms", entry.durationMs)
                    put("updated_at_ms", entry.updatedAtMs)
                }
                arr.put(row)
            }
            val body = GoldApiClient.formBody(
                "device_id" to deviceId,
                "device_key" to deviceKey,
                "batch_json" to arr.toString()
            )
            val res = GoldApiClient.request(
                "POST",
                ControlApiConfig.apiUrl("/v1/cloud/state.php"),
                body,
                "application/x-www-form-urlencoded; charset=utf-8"
            )
            res.optBoolean("ok", false)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Uploads a single resume row as flat form fields; null year, season or episode are sent as
     * empty strings. Any thrown error gives false.
     */
    suspend fun cloudPushState(deviceId: String, deviceKey: String, entry: CloudResumeEntry): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = formBody(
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
                ControlApiConfig.apiUrl("/v1/cloud/state.php"),
                body,
                "application/x-www-form-urlencoded; charset=utf-8"
            )
            res.optBoolean("ok", false)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Finds the UI config object under "config" or "ui", at top level or inside "data", and
     * otherwise uses the root itself. It returns null unless at least one known key appears in the
     * config, in "data" or in the root, and remoteHomeContent treats that null as no UI config.
     * Named sub-objects are looked up through objectFrom.
     */
    internal fun parseRemoteUiConfig(root: JSONObject): RemoteUiConfig? {
        val data = root.optJSONObject("data")
        val config = root.optJSONObject("config")
            ?: root.optJSONObject("ui")
            ?: data?.optJSONObject("config")
            ?: data?.optJSONObject("ui")
            ?: root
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
        val healthToken = listOf(
            statusJson?.optString("health").orEmpty(),
            statusJson?.optString("state").orEmpty(),
            statusJson?.optString("status").orEmpty(),
            config.optString("server_health")
        ).firstOrNull { it.isNotBlank() }.orEmpty()
        // Uses the first non-blank value among the status object's health, state and status fields
        // and config's server_health, matched without regard to case. "up" gives OPERATIONAL; an
        // unmatched or empty value gives UNKNOWN.
        val serverHealth = when (healthToken.trim().uppercase()) {
            "OPERATIONAL", "ONLINE", "OK", "UP", "HEALTHY" -> ServerHealth.OPERATIONAL
            "DEGRADED", "PARTIAL", "SLOW" -> ServerHealth.DEGRADED
            "OUTAGE", "DOWN", "OFFLINE" -> ServerHealth.OUTAGE
            "MAINTENANCE" -> ServerHealth.MAINTENANCE
            else -> ServerHealth.UNKNOWN
        }
        // When server_status is an object this yields "", and otherwise the scalar's text, which
        // is kept as the last fallback for the status message.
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
        fun Long.takeIfPositive(): Long? = takeIf { it > 0L }

        // The runtime values come from a nested runtime, runtime_config or tuning object when one
        // exists, otherwise from the config itself. Each is clamped, so api_timeout_seconds 60
        // becomes 30 and an api_retry_count of 9 becomes 4.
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
                reportIssueEnabled = featureJson.optBool("report_issue", "reportIssue", "report_issue_enabled", default = true),
                serverStatusEnabled = featureJson.optBool("server_status", "serverStatus", "server_status_enabled", default = true),
                matchesEnabled = showMatches,
                sportsShortcutEnabled = showSportsShortcut,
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
                updatedAtEpochMs = statusJson?.optLong("updated_at", 0L)?.takeIfPositive()
                    ?: statusJson?.optLong("updated_at_epoch_ms", 0L)?.takeIfPositive()
                    ?: System.currentTimeMillis()
            ),
            appUpdate = AppUpdateConfig(
                enabled = updateJson.optBool("enabled", default = false),
                targetVersionCode = updateJson.optIntInRange("target_version_code", "version_code", default = 0, min = 0, max = Int.MAX_VALUE),
                targetVersionName = updateJson?.optString("target_version_name").orEmpty().ifBlank { updateJson?.optString("version_name").orEmpty() },
                required = updateJson.optBool("required", "forced", default = false),
                message = updateJson?.optString("message").orEmpty(),
                url = updateJson?.optString("url").orEmpty(),
                channel = updateJson?.optString("channel").orEmpty().ifBlank { "STORE" }.uppercase(),
                remindHours = updateJson.optIntInRange("remind_hours", default = 24, min = 1, max = 168)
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

    /**
     * Tries the names in order, and the first name present decides the result even when its value
     * is not a recognised token. For {"diagnostics": "off", "show_diagnostics": true} the result
     * is false. The return inside the inline forEach leaves the whole function.
     */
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

    /**
     * Unlike optBool, a value that is present but does not parse skips to the next name.
     * {"api_retry_count": "many", "retry_count": 9} gives 9, which is then clamped to the range.
     */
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

    /**
     * A missing key or a non-array value gives the default. Items are converted to strings and
     * trimmed, and blanks and duplicates are dropped; an empty result falls back to the default
     * unless allowEmptyReplacement is set.
     */
    private fun JSONObject.optStringList(name: String, default: List<String>, allowEmptyReplacement: Boolean = false): List<String> {
        val array = optJSONArray(name) ?: return default
        val values = buildList {
            for (i in 0 until array.length()) {
                val value = array.optString(i).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
        return if (values.isEmpty() && !allowEmptyReplacement) default else values
    }

    // Depth-first search (up to 8 levels) for the first object that has any of the given keys.
    private fun findObjectContainingAny(root: JSONObject, keys: Set<String>, depth: Int = 0): JSONObject? {
        if (keys.any { root.has(it) }) return root
        // At the depth limit the object's own keys were still tested above; only its children are
        // not searched.
        if (depth >= 8) return null
        val names = root.keys()
        while (names.hasNext()) {
            val child = root.opt(names.next())
            if (child is JSONObject) {
                findObjectContainingAny(child, keys, depth + 1)?.let { return it }
            } else if (child is JSONArray) {
                for (i in 0 until child.length()) {
                    val obj = child.optJSONObject(i) ?: continue
                    findObjectContainingAny(obj, keys, depth + 1)?.let { return it }
                }
            }
        }
        return null
    }


    /**
     * Reads announcements in three tiers, each tried only when the earlier ones produced nothing:
     * an array of items, then a single object, then a plain string field. The result is then
     * deduplicated, keeping the first of each id.
     */
    internal fun parseAnnouncements(root: JSONObject): List<Announcement> {
        val output = mutableListOf<Announcement>()

        val announcementArrays = listOf(
            "announcements",
            "messages",
            "server_messages",
            "notices",
            "banners"
        )

        // Only the first key holding an array is used, even if it is empty. If "announcements" is
        // [] and "messages" has items, the messages are ignored and the single-object tier runs.
        val announcements = announcementArrays.firstNotNullOfOrNull { key ->
            root.optJSONArray(key)
        }

        if (announcements != null) {
            for (i in 0 until announcements.length()) {
                val item = announcements.optJSONObject(i)
                if (item != null) {
                    announcementFromJson(item, i)?.let(output::add)
                } else {
                    // Plain string items become INFO announcements whose id includes their array
                    // position, so repeated identical strings still get different ids.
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
            // Fields are tried in the listed order, and the first non-blank one becomes the
            // message of one announcement with a default id of "server-status".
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

        // HashSet.add returns false for a key already seen, so filter keeps only the first
        // announcement for each id. An entry with a blank id is keyed by its title and message
        // instead.
        val seen = HashSet<String>()
        return output.filter { announcement ->
            val key = announcement.id.ifBlank { announcement.title + "|" + announcement.message }
            seen.add(key)
        }
    }

    /**
     * Builds one announcement from an object, or returns null when none of the six message fields
     * has text. The id defaults to the item's position, and the title defaults to "Server Status".
     * show_on_home takes priority over showOnHome, and both default to true.
     */
    private fun announcementFromJson(item: JSONObject, index: Int): Announcement? {
        val message = listOf(
            item.optString("message"),
            item.optString("text"),
            item.optString("body"),
            item.optString("status"),
            item.optString("content"),
            item.optString("description")
        ).firstOrNull { it.isNotBlank() }.orEmpty()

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
     * Matched after trimming and uppercasing, so "warn" gives WARNING; blank or unknown values
     * give INFO.
     */
    private fun parseTone(value: String): BannerTone = when (value.trim().uppercase()) {
        "WARN", "WARNING" -> BannerTone.WARNING
        "ERROR", "DANGER" -> BannerTone.ERROR
        "PROMO", "PROMOTION", "OFFER" -> BannerTone.PROMO
        else -> BannerTone.INFO
    }


    /**
     * Reads fixtures from the first array under a match key. Failing that, it takes the first
     * object under a match key and uses that object's first array under a list key such as "items"
     * or "events". With neither it returns an empty list.
     */
    internal fun parseMatches(root: JSONObject): List<MatchItem> {
        val keys = listOf("matches", "fixtures", "games", "match_schedule", "matchSchedule", "schedule", "today_matches", "todayMatches", "football_matches", "footballMatches")
        val matchesArray = keys.firstNotNullOfOrNull { key -> root.optJSONArray(key) }
            ?: keys.firstNotNullOfOrNull { key -> root.optJSONObject(key) }?.let { nested ->
                listOf("items", "matches", "fixtures", "games", "rows", "data", "schedule", "events", "list")
                    .firstNotNullOfOrNull { key -> nested.optJSONArray(key) }
            }
            ?: return emptyList()
        val output = mutableListOf<MatchItem>()
        for (i in 0 until matchesArray.length()) {
            // Items that are not objects are skipped, and so are items lacking a home or away team
            // name.
            val item = matchesArray.optJSONObject(i) ?: continue
            val homeObject = item.optJSONObject("home") ?: item.optJSONObject("home_team")
            val awayObject = item.optJSONObject("away") ?: item.optJSONObject("away_team")
            val competitionObject = item.optJSONObject("competition") ?: item.optJSONObject("league")
            // Flat name fields are tried before the nested team object's name, and a plain "home"
            // string comes last.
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
            if (homeName.isBlank() || awayName.isBlank()) continue
            val startEpochMs = matchEpochMs(item)
            val competition = listOf(
                item.optString("competition_name"),
                item.optString("league_name"),
                competitionObject?.optString("name").orEmpty(),
                item.optString("competition"),
                item.optString("league")
            ).firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "Match" }
            // Status is uppercased when given. Otherwise it is derived from the start time: a
            // start after now gives "UPCOMING", and anything else gives "LIVE", including a
            // fixture without a start time, which matchEpochMs places at the current moment.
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
                    leagueId = listOf(
                        item.optString("league_id"),
                        item.optString("idLeague"),
                        competitionObject?.optString("id").orEmpty()
                    ).firstOrNull { it.isNotBlank() },
                    home = homeName,
                    away = awayName,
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
        // Sorted ascending by start time; sortedWith is stable, so fixtures with equal start times
        // keep the server's order.
        return output.sortedWith(MatchStartComparator())
    }

    /**
     * Uses the first key whose value is a number or numeric text; unparsable text such as a
     * formatted time string moves on to the next key. With no usable key it returns the current
     * time.
     */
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
        return System.currentTimeMillis()
    }

    /**
     * Returns null for blank, "null" or "none". Absolute http and https URLs pass through. A
     * protocol-relative URL starting with "//" gets an https scheme, and any other text is
     * returned unchanged.
     */
    private fun normalizeMetadataImageUrl(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank() || trimmed.equals("null", true) || trimmed.equals("none", true)) return null
        return when {
            trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true) -> trimmed
            trimmed.startsWith("//") -> "https:$trimmed"
            // Bare paths are treated as TMDB image paths.
            trimmed.startsWith("/") -> "https://image.tmdb.org/t/p/w342$trimmed"
            else -> trimmed
        }
    }

    /**
     * Returns "" when every value is blank.
     */
    private fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Throws unless the control server reports this device as activated, so the control API is
     * only used by an activated device.
     */
    private suspend fun ensureActiveForControlApi(deviceId: String, deviceKey: String) {
        // Each call performs a full deviceStatus request, with its own retries. Waiting becomes
        // "Device is not activated", and Error keeps its message; both are thrown as
        // IllegalStateException.
        when (val status = deviceStatus(deviceId, deviceKey)) {
            is DeviceActivationStatus.Activated -> Unit
            is DeviceActivationStatus.Error -> error(status.message)
            else -> error("Device is not activated")
        }
    }
    /**
     * Encodes every key and value as UTF-8 form data and joins the pairs with '&'. Empty values
     * still appear as "key=".
     */
    private fun formBody(vararg fields: Pair<String, String>): String = fields.joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }

    /**
     * Subclasses IOException, so the retry check in request would treat it as retryable through
     * that test alone. requestOnce throws it only for status codes of 500 and above.
     */
    private class RetryableApiException(message: String) : IOException(message)

    /**
     * For example, with apiRetryCount 3 a GET makes up to three attempts, sleeping 350 ms after
     * the first failure and 700 ms after the second, and the third failure is thrown. Any other
     * method gets exactly one attempt. Redirects, 4xx replies and non-JSON bodies below 500 throw
     * IllegalStateException and are never retried. The sleep blocks the calling IO thread.
     */
    private fun request(method: String, url: String, body: String? = null, contentType: String = "application/json; charset=utf-8"): JSONObject {
        // Only GET requests are retried, and only on I/O or server-side failures.
        val maxAttempts = if (method.equals("GET", ignoreCase = true)) RemoteRuntimeSettings.apiRetryCount else 1
        var lastError: Throwable? = null
        repeat(maxAttempts.coerceIn(1, 4)) { attempt ->
            try {
                return requestOnce(method, url, body, contentType)
            } catch (error: Throwable) {
                lastError = error
                val retryable = error is IOException || error is RetryableApiException
                if (!retryable || attempt >= maxAttempts - 1) throw error
                Thread.sleep(if (attempt == 0) 350L else 700L)
            }
        }
        /**
         * Reached only when the repeat loop finishes without returning a result or rethrowing.
         */
        throw lastError ?: IllegalStateException("API request failed")
    }

    /**
     * Performs exactly one HTTP exchange and returns the parsed JSON object, or throws. The
     * timeout setting is clamped to 4 through 30 seconds, and the connect timeout is capped at 7
     * seconds. So a 20,000 ms setting connects within 7,000 ms and reads for up to 20,000 ms,
     * while a 5,000 ms setting uses 5,000 for both.
     */
    private fun requestOnce(method: String, url: String, body: String?, contentType: String): JSONObject {
        val requestBodyBytes = body?.toByteArray(Charsets.UTF_8)
        val timeoutMs = RemoteRuntimeSettings.apiTimeoutMs.coerceIn(4_000, 30_000)
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = minOf(7_000, timeoutMs)
            readTimeout = timeoutMs
            // With automatic redirects off, a 3xx reply reaches the check below and becomes an
            // error instead of being followed.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
            setRequestProperty("Connection", "close")
            if (requestBodyBytes != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                // Fixed-length streaming has to be set before the connection opens, which is why
                // it sits in the setup block ahead of any access to outputStream.
                setFixedLengthStreamingMode(requestBodyBytes.size)
            }
        }
        return try {
            if (requestBodyBytes != null) {
                connection.outputStream.use { it.write(requestBodyBytes) }
            }
            // Reading responseCode sends the request and waits for the status line, so the
            // timeouts set above apply from here on.
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            if (code in 300..399) {
                throw IllegalStateException("API redirect $code" + if (location.isNullOrBlank()) "" else " -> $location")
            }
            // For non-2xx codes the error stream is read so the server's JSON error message can be
            // used. A null stream is read as empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            val text = stream?.use { BufferedReader(InputStreamReader(it)).readText() }.orEmpty()
            // An empty body is retryable only for codes of 500 and above; otherwise it is a plain
            // failure.
            if (text.isBlank()) {
                if (code >= 500) throw RetryableApiException("Empty API response ($code)")
                throw IllegalStateException("Empty API response ($code)")
            }
            // Bodies that are not a JSON object fail here, and up to 160 characters of the body go
            // into the message for diagnosis.
            val json = runCatching { JSONObject(text) }.getOrElse {
                if (code >= 500) throw RetryableApiException("Non-JSON API response ($code): ${text.take(160)}")
                throw IllegalStateException("Non-JSON API response ($code): ${text.take(160)}")
            }
            // A JSON error body supplies the message. A 503 reply with {"error": "busy"} throws
            // RetryableApiException("busy"), which request retries for a GET.
            if (code !in 200..299) {
                val message = json.optString("error", "API error $code")
                if (code >= 500) throw RetryableApiException(message)
                throw IllegalStateException(message)
            }
            json
        } finally {
            // Runs on every path, including thrown errors, so each connection is released after a
            // single exchange.
            connection.disconnect()
        }
    }
}

/**
 * Orders fixtures by ascending start time in epoch milliseconds, for parseMatches.
 */
private class MatchStartComparator : Comparator<MatchItem> {
    override fun compare(a: MatchItem, b: MatchItem): Int = compareValues(a.startEpochMs, b.startEpochMs)
}
