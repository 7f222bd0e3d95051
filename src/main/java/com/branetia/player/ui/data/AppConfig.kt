/*
 * Holds compile-time URL constants for the backend API, web pages and issue reporting, plus
 * boolean switches and a version string from which the user-agent value is built.
 */
package com.branetia.player.ui.data

/**
 * Backend endpoints, feature flags and version information for the app.
 */
object AppConfig {
    /**
     * Because these are const val, their values are inlined into each caller at compile time, so
     * changing one requires rebuilding every module that reads it.
     */
    const val API_BASE = "https://api.media-portal.example"
    const val CONTROL_PANEL = "https://control.media-portal.example"
    const val WEB_APP = "https://media-portal.example/app"
    const val ACTIVATE = "https://media-portal.example/activate"

    const val UPDATE_ENDPOINT = "https://api.media-portal.example/app/update"
    const val REMOTE_UI = "https://api.media-portal.example/v1/config/ui"
    const val REMOTE_UI_PHP = "https://api.media-portal.example/v1/config/ui.php"
    const val DEVICE_REGISTER = "https://api.media-portal.example/v1/devices/register.php"
    const val DEVICE_STATUS = "https://api.media-portal.example/v1/devices/status.php"
    const val DEVICE_MAINTENANCE_ACK = "https://api.media-portal.example/v1/devices/maintenance/ack.php"
    const val MESSAGE_FEED = "https://api.media-portal.example/v1/messages/feed.php"
    /**
     * Ends with a slash, as does SPORTS_TEAM, so a path segment can be appended without adding a
     * separator.
     */
    const val MEDIA_METADATA = "https://api.media-portal.example/v1/metadata/media/"
    const val MIGRATION_PORTAL = "https://api.media-portal.example/v1/migration/start.php"
    const val CLOUD_PROFILE = "https://api.media-portal.example/v1/cloud/profile.php"
    const val CLOUD_PREFERENCES = "https://api.media-portal.example/v1/cloud/preferences.php"
    const val CLOUD_STATE = "https://api.media-portal.example/v1/cloud/state.php"


    const val SPORTS_FEED = "https://api.media-portal.example/v1/sports/feed.php"
    const val SPORTS_TEAM = "https://api.media-portal.example/v1/sports/team/"

    /**
     * These flags are const booleans, so any branch on them is fixed when the app is built and
     * cannot be toggled at runtime.
     */
    const val EXTERNAL_ENRICHMENT_ENABLED = true

    const val HOME_AUTO_ENRICHMENT_ENABLED = false

    const val REPORT_BACKEND_ENABLED = false
    const val REPORT_ISSUE = "https://api.media-portal.example/v1/reports/issue"
    const val REPORT_ISSUE_PHP = "https://api.media-portal.example/v1/reports/issue.php"

    const val APP_VERSION = "1.2.0-beta18.2.36-remote-maintenance-rc"
    /**
     * Built by string template from APP_VERSION, so bumping the version changes this value too,
     * giving BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc today.
     */
    const val USER_AGENT = "BraneTia/$APP_VERSION"
}
