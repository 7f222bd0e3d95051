/*
 * Persists a RemoteUiConfig as one JSON string in private SharedPreferences, with a sync
 * timestamp, and rebuilds it on load. save turns the config into nested JSON through encode and
 * writes both keys in one edit. load reads the string back and passes it through decode, which
 * fills absent fields from defaults and clamps numbers to fixed ranges. Missing or malformed
 * stored data yields a default config rather than an exception. The key names written by encode
 * must match those read by decode, or a saved value silently reverts to its default.
 */
package com.branetia.player.ui.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RemoteConfigStore {
    /**
     * All three methods read this file name and the two keys below. Renaming any of them orphans
     * data already saved, so load returns defaults until the next save.
     */
    private const val PREFS = "gold_remote_config_v1"
    private const val KEY_CONFIG = "config"
    private const val KEY_SYNCED_AT = "synced_at"

    /**
     * A missing key becomes "" through orEmpty and then a default config. Malformed JSON makes the
     * JSONObject constructor throw, and runCatching also turns that into a default config.
     */
    fun load(context: Context): RemoteUiConfig {
        return runCatching {
            val raw = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CONFIG, null)
                .orEmpty()
            // The blank check avoids parsing an empty string, which would throw.
            if (raw.isBlank()) RemoteUiConfig() else decode(JSONObject(raw))
        }.getOrElse { RemoteUiConfig() }
    }

    /**
     * The edit is committed with apply. Failures are swallowed by runCatching, so the caller gets
     * no signal and the previously stored value stays in place.
     */
    fun save(context: Context, config: RemoteUiConfig, syncedAt: Long = System.currentTimeMillis()) {
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CONFIG, encode(config).toString())
                .putLong(KEY_SYNCED_AT, syncedAt)
                .apply()
        }
    }

    /**
     * Returns 0 when nothing has been saved yet. Unlike load, this read is not wrapped in
     * runCatching.
     */
    fun lastSyncedAt(context: Context): Long =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_SYNCED_AT, 0L)

    private fun encode(config: RemoteUiConfig): JSONObject =
        JSONObject().apply {
            put("default_theme", config.defaultTheme)
            // Lists are written as JSON arrays. On decode, decodeStrings trims them, drops blanks
            // and removes duplicates, so the list that comes back may be shorter than the one
            // saved.
            put("enabled_themes", JSONArray(config.enabledThemes))
            put("home_sections", JSONArray(config.homeSections))
            put("show_matches", config.showMatches)
            put("show_sports_shortcut", config.showSportsShortcut)
            put("accent_hex", config.accentHex)
            put("poster_density", config.posterDensity)
            put("announcement_style", config.announcementStyle)
            put("maintenance_mode", config.maintenanceMode)
            // decode reads the maintenance messages with optString and no fallback, so a missing
            // message comes back as an empty string.
            put("maintenance_message", config.maintenanceMessage)
            put("maintenance_live_message", config.maintenanceLiveMessage)
            put("maintenance_movies_message", config.maintenanceMoviesMessage)
            put("maintenance_series_message", config.maintenanceSeriesMessage)
            put(
                "runtime",
                JSONObject().apply {
                    // Runtime values are stored as given; clamping happens only in decode. For
                    // example, a saved api_timeout_seconds of 60 loads as 30, and a
                    // recently_added_count of 5 loads as 10.
                    put("recently_added_count", config.runtime.recentlyAddedCount)
                    put("api_timeout_seconds", config.runtime.apiTimeoutSeconds)
                    put("api_retry_count", config.runtime.apiRetryCount)
                    put("artwork_cache_mb", config.runtime.artworkCacheMb)
                },
            )
            put(
                "content_refresh",
                JSONObject().apply {
                    put("extra_enabled", config.contentRefresh.extraEnabled)
                    put("periodic_interval_minutes", config.contentRefresh.periodicIntervalMinutes)
                    // decode clamps each hour to 0..23 on its own and does not compare the start
                    // hour with the end hour.
                    put("active_start_hour", config.contentRefresh.activeStartHour)
                    put("active_end_hour", config.contentRefresh.activeEndHour)
                    // Each scope is a nested object of three booleans built by scopeObject and
                    // read back by decodeScope.
                    put("daily_scope", scopeObject(config.contentRefresh.dailyScope))
                    put("extra_scope", scopeObject(config.contentRefresh.extraScope))
                    put("command_scope", scopeObject(config.contentRefresh.commandScope))
                    put("command_generation", config.contentRefresh.commandGeneration)
                    // The key name differs from the field name; decode reads the same key and
                    // raises negative values to 0.
                    put("command_requested_at", config.contentRefresh.commandRequestedAtEpochMs)
                },
            )
            put(
                "features",
                JSONObject().apply {
                    // Feature keys omit the Enabled suffix. decode reads these same short names
                    // and treats each missing flag as true.
                    put("diagnostics", config.features.diagnosticsEnabled)
                    put("report_issue", config.features.reportIssueEnabled)
                    put("server_status", config.features.serverStatusEnabled)
                    put("matches", config.features.matchesEnabled)
                    put("sports_shortcut", config.features.sportsShortcutEnabled)
                    put("live_tv", config.features.liveTvEnabled)
                    put("movies", config.features.moviesEnabled)
                    put("series", config.features.seriesEnabled)
                    put("recently_added", config.features.recentlyAddedEnabled)
                    put("continue_watching", config.features.continueWatchingEnabled)
                },
            )
            put(
                "app_update",
                JSONObject().apply {
                    put("enabled", config.appUpdate.enabled)
                    // On decode, negative version codes become 0, a blank channel becomes STORE
                    // and is uppercased, and remind_hours is clamped to 1..168 with 24 as its
                    // default.
                    put("target_version_code", config.appUpdate.targetVersionCode)
                    put("target_version_name", config.appUpdate.targetVersionName)
                    put("required", config.appUpdate.required)
                    put("message", config.appUpdate.message)
                    put("url", config.appUpdate.url)
                    put("channel", config.appUpdate.channel)
                    put("remind_hours", config.appUpdate.remindHours)
                },
            )
            put(
                "cross_platform_cloud",
                JSONObject().apply {
                    // A missing object or key decodes as false.
                    put("enabled", config.crossPlatformCloud.enabled)
                },
            )
            put(
                "server_status",
                JSONObject().apply {
                    // Stored as the enum name. decode uppercases it and falls back to UNKNOWN when
                    // valueOf throws for an unrecognised name.
                    put("health", config.serverStatus.health.name)
                    put("title", config.serverStatus.title)
                    put("message", config.serverStatus.message)
                    // decode uses 0 when updated_at is missing and replaces a blank title with
                    // "Server Status".
                    put("updated_at", config.serverStatus.updatedAtEpochMs)
                },
            )
        }

    private fun scopeObject(scope: ContentRefreshScope): JSONObject =
        JSONObject().apply {
            // A scope where all three flags are false is replaced by the fallback on decode, so it
            // does not survive a save and load.
            put("live", scope.live)
            put("movies", scope.movies)
            put("series", scope.series)
        }

    private fun decode(json: JSONObject): RemoteUiConfig {
        // This fresh instance supplies fallbacks for the top-level, runtime and content-refresh
        // fields. The features, server status, app update and cross-platform cloud fields use
        // literal fallbacks instead.
        val defaults = RemoteUiConfig()
        // If one of these objects is absent, the safe call yields null and the elvis supplies the
        // default. The default is still passed through coerceIn, so even defaults end up inside
        // the clamp ranges.
        val features = json.optJSONObject("features")
        val runtime = json.optJSONObject("runtime")
        val contentRefresh = json.optJSONObject("content_refresh")
        return RemoteUiConfig(
            defaultTheme = json.optString("default_theme", defaults.defaultTheme),
            enabledThemes = decodeStrings(json, "enabled_themes", defaults.enabledThemes),
            homeSections = decodeStrings(json, "home_sections", defaults.homeSections, allowEmpty = true),
            showMatches = json.optBoolean("show_matches", defaults.showMatches),
            showSportsShortcut = json.optBoolean("show_sports_shortcut", defaults.showSportsShortcut),
            accentHex = json.optString("accent_hex", defaults.accentHex),
            posterDensity = json.optString("poster_density", defaults.posterDensity),
            announcementStyle = json.optString("announcement_style", defaults.announcementStyle),
            runtime = RuntimeTuning(
                recentlyAddedCount = (runtime?.optInt("recently_added_count", defaults.runtime.recentlyAddedCount)
                    ?: defaults.runtime.recentlyAddedCount).coerceIn(10, 80),
                apiTimeoutSeconds = (runtime?.optInt("api_timeout_seconds", defaults.runtime.apiTimeoutSeconds)
                    ?: defaults.runtime.apiTimeoutSeconds).coerceIn(4, 30),
                apiRetryCount = (runtime?.optInt("api_retry_count", defaults.runtime.apiRetryCount)
                    ?: defaults.runtime.apiRetryCount).coerceIn(1, 4),
                artworkCacheMb = (runtime?.optInt("artwork_cache_mb", defaults.runtime.artworkCacheMb)
                    ?: defaults.runtime.artworkCacheMb).coerceIn(64, 1024),
            ),
            contentRefresh = ContentRefreshConfig(
                extraEnabled = contentRefresh?.optBoolean("extra_enabled", defaults.contentRefresh.extraEnabled)
                    ?: defaults.contentRefresh.extraEnabled,
                periodicIntervalMinutes = (contentRefresh?.optInt(
                    "periodic_interval_minutes",
                    defaults.contentRefresh.periodicIntervalMinutes,
                ) ?: defaults.contentRefresh.periodicIntervalMinutes).coerceIn(30, 360),
                activeStartHour = (contentRefresh?.optInt(
                    "active_start_hour",
                    defaults.contentRefresh.activeStartHour,
                ) ?: defaults.contentRefresh.activeStartHour).coerceIn(0, 23),
                activeEndHour = (contentRefresh?.optInt(
                    "active_end_hour",
                    defaults.contentRefresh.activeEndHour,
                ) ?: defaults.contentRefresh.activeEndHour).coerceIn(0, 23),
                dailyScope = decodeScope(contentRefresh, "daily_scope", defaults.contentRefresh.dailyScope),
                extraScope = decodeScope(contentRefresh, "extra_scope", defaults.contentRefresh.extraScope),
                commandScope = decodeScope(contentRefresh, "command_scope", defaults.contentRefresh.commandScope),
                commandGeneration = contentRefresh?.optLong("command_generation", 0L)?.coerceAtLeast(0L) ?: 0L,
                commandRequestedAtEpochMs = contentRefresh?.optLong("command_requested_at", 0L)?.coerceAtLeast(0L) ?: 0L,
            ),
            features = FeatureFlags(
                diagnosticsEnabled = features?.optBoolean("diagnostics", true) ?: true,
                reportIssueEnabled = features?.optBoolean("report_issue", true) ?: true,
                serverStatusEnabled = features?.optBoolean("server_status", true) ?: true,
                matchesEnabled = features?.optBoolean("matches", true) ?: true,
                sportsShortcutEnabled = features?.optBoolean("sports_shortcut", true) ?: true,
                liveTvEnabled = features?.optBoolean("live_tv", true) ?: true,
                moviesEnabled = features?.optBoolean("movies", true) ?: true,
                seriesEnabled = features?.optBoolean("series", true) ?: true,
                recentlyAddedEnabled = features?.optBoolean("recently_added", true) ?: true,
                continueWatchingEnabled = features?.optBoolean("continue_watching", true) ?: true,
            ),
            serverStatus = ServerStatusSnapshot(
                health = json.optJSONObject("server_status")
                    ?.optString("health")
                    ?.uppercase()
                    .orEmpty()
                    .let { runCatching { ServerHealth.valueOf(it) }.getOrDefault(ServerHealth.UNKNOWN) },
                title = json.optJSONObject("server_status")?.optString("title").orEmpty().ifBlank { "Server Status" },
                message = json.optJSONObject("server_status")?.optString("message").orEmpty(),
                updatedAtEpochMs = json.optJSONObject("server_status")?.optLong("updated_at", 0L) ?: 0L,
            ),
            appUpdate = AppUpdateConfig(
                enabled = json.optJSONObject("app_update")?.optBoolean("enabled", false) ?: false,
                targetVersionCode = (json.optJSONObject("app_update")?.optInt("target_version_code", 0) ?: 0)
                    .coerceAtLeast(0),
                targetVersionName = json.optJSONObject("app_update")?.optString("target_version_name").orEmpty(),
                required = json.optJSONObject("app_update")?.optBoolean("required", false) ?: false,
                message = json.optJSONObject("app_update")?.optString("message").orEmpty(),
                url = json.optJSONObject("app_update")?.optString("url").orEmpty(),
                channel = json.optJSONObject("app_update")?.optString("channel").orEmpty()
                    .ifBlank { "STORE" }.uppercase(),
                remindHours = (json.optJSONObject("app_update")?.optInt("remind_hours", 24) ?: 24).coerceIn(1, 168),
            ),
            crossPlatformCloud = CrossPlatformCloudConfig(
                enabled = json.optJSONObject("cross_platform_cloud")?.optBoolean("enabled", false) ?: false,
            ),
            maintenanceMode = json.optBoolean("maintenance_mode", false),
            maintenanceMessage = json.optString("maintenance_message"),
            maintenanceLiveMessage = json.optString("maintenance_live_message"),
            maintenanceMoviesMessage = json.optString("maintenance_movies_message"),
            maintenanceSeriesMessage = json.optString("maintenance_series_message"),
        )
    }

    // A scope that selects nothing is treated as missing and replaced by the fallback.
    private fun decodeScope(parent: JSONObject?, key: String, fallback: ContentRefreshScope): ContentRefreshScope {
        // A missing parent object or key returns the fallback unchanged. Keys absent inside the
        // scope inherit the fallback's values one by one. For example, {"live":false} with an
        // all-true fallback gives live false, movies true and series true.
        val scope = parent?.optJSONObject(key) ?: return fallback
        return ContentRefreshScope(
            live = scope.optBoolean("live", fallback.live),
            movies = scope.optBoolean("movies", fallback.movies),
            series = scope.optBoolean("series", fallback.series),
        ).takeIf { !it.isEmpty } ?: fallback
    }

    /**
     * Converts a JSON array into a trimmed list of non-blank strings, without duplicates.
     */
    private fun decodeStrings(
        json: JSONObject,
        key: String,
        fallback: List<String>,
        allowEmpty: Boolean = false,
    ): List<String> {
        // A missing key, or a value that is not an array, returns the fallback.
        val array = json.optJSONArray(key) ?: return fallback
        // distinct keeps the first occurrence in order. For example, ["a", " a ", "", "b"] becomes
        // ["a", "b"].
        val values = buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
        // An array that ends up empty falls back to defaults unless allowEmpty is set. decode
        // passes allowEmpty only for home_sections, so an empty home_sections array loads as an
        // empty list, while an empty enabled_themes array loads as the default themes.
        return if (values.isEmpty() && !allowEmpty) fallback else values
    }
}
