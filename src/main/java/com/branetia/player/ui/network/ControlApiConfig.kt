/*
 * Nothing is inserted between the base and the path, so any separating slash has to come from one
 * of them.
 */
package com.branetia.player.ui.network

import com.branetia.player.ui.data.AppConfig

/**
 * The control API's one base: every endpoint URL is this base plus the endpoint's path, unchanged.
 */
object ControlApiConfig {
    fun apiUrl(path: String): String = AppConfig.API_BASE + path
}
