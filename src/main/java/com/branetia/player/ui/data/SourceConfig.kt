/*
 * Holds the settings for one media source, either a playlist URL or a server address with username
 * and password. It derives from them whether the source is usable and which URL to request when
 * probing it.
 */
package com.branetia.player.ui.data

import java.net.URLEncoder

data class SourceConfig(
    val type: SourceType = SourceType.NONE,
    val m3uUrl: String = "",
    val baseUrl: String = "",
    val username: String = "",
    val password: String = "",
    val expiresAtEpochSeconds: Long? = null,
) {
    /**
     * Only the fields the chosen type uses are checked, and whitespace-only values count as blank.
     * For example, an M3U source whose m3uUrl is " " is not configured.
     */
    val isConfigured: Boolean
        get() = when (type) {
            SourceType.M3U -> m3uUrl.isNotBlank()
            SourceType.XTREAM -> baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
            SourceType.NONE -> false
        }

    fun sourceProbeUrl(): String? =
        when (type) {
            SourceType.M3U -> m3uUrl.takeIf { it.isNotBlank() }
            // Returns null unless all three Xtream fields are non-blank. The credentials are
            // URL-encoded so that characters such as & cannot split the query string.
            SourceType.XTREAM -> if (!isConfigured) null else {
                "${baseUrl.trimEnd(*charArrayOf())}/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
            }
            SourceType.NONE -> null
        }

    override fun toString(): String =
        "SourceConfig(type=$type$m3uUrl, baseUrl=$baseUrl, username=$username, password=$password, expiresAtEpochSeconds=$expiresAtEpochSeconds)"
}
