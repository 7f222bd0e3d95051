/*
 * Builds player_api.php request URLs from a base URL and credentials. Username, password and
 * action are form-encoded, so a space becomes "+". Trailing slashes on baseUrl are dropped so the
 * path joins with a single slash, and a null or blank action leaves out the action parameter.
 */
package com.branetia.player.ui.data

import java.net.URLEncoder

data class XtreamCredentials(val baseUrl: String, val username: String, val password: String) {
    private val root: String get() = baseUrl.trimEnd('/')
    private fun formEncode(value: String) = URLEncoder.encode(value, "UTF-8")
    fun playerApi(action: String? = null): String {
        val base = "$root/player_api.php?username=${formEncode(username)}&password=${formEncode(password)}"
        return if (action.isNullOrBlank()) base else "$base&action=${formEncode(action)}"
    }
    fun liveCategories() = playerApi("get_live_categories")
    fun liveStreams() = playerApi("get_live_streams")
    fun vodCategories() = playerApi("get_vod_categories")
    fun vodStreams() = playerApi("get_vod_streams")
    fun seriesCategories() = playerApi("get_series_categories")
    fun series() = playerApi("get_series")
}
