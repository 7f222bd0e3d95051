/*
 * Bundles theme, home-screen, feature, status, update and maintenance settings into one immutable
 * value in which every property has a default, so constructing it with no arguments gives a
 * complete configuration. Nested groups are default-constructed too, and copy() can replace single
 * fields.
 */
package com.branetia.player.ui.data

data class RemoteUiConfig(
    val defaultTheme: String = "GOLD_MIX",
    val enabledThemes: List<String> = listOf("GOLD_MIX", "CINEMA", "COMPACT"),
    val homeSections: List<String> = listOf(
        "announcement",
        "quick_categories",
        "matches",
        "continue_watching",
        "recently_added"
    ),
    val showMatches: Boolean = true,
    val showSportsShortcut: Boolean = true,
    val accentHex: String = "#FFD800",
    val posterDensity: String = "NORMAL",
    val announcementStyle: String = "INFO",
    val runtime: RuntimeTuning = RuntimeTuning(),
    val contentRefresh: ContentRefreshConfig = ContentRefreshConfig(),
    val features: FeatureFlags = FeatureFlags(),
    val serverStatus: ServerStatusSnapshot = ServerStatusSnapshot(),
    val appUpdate: AppUpdateConfig = AppUpdateConfig(),
    val crossPlatformCloud: CrossPlatformCloudConfig = CrossPlatformCloudConfig(),
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "",
    val maintenanceLiveMessage: String = "",
    val maintenanceMoviesMessage: String = "",
    val maintenanceSeriesMessage: String = ""
)
