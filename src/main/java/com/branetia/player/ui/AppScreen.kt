/*
 * Lists every screen the app can show: screens without inputs are single data objects, while
 * Catalog, Details and Player carry the content type or media ids they need.
 */
package com.branetia.player.ui

import com.branetia.player.ui.data.ContentType

/**
 * Being sealed, a `when` over AppScreen can be exhaustive without an else branch.
 */
internal sealed class AppScreen {
    data object Startup : AppScreen()
    data object Activate : AppScreen()
    data object Home : AppScreen()
    data object Search : AppScreen()
    data object Sports : AppScreen()
    data object Matches : AppScreen()
    data class Catalog(val type: ContentType) : AppScreen()
    data class Details(val mediaId: String) : AppScreen()
    /**
     * queueIds defaults to empty, so Player("a") equals Player("a", emptyList()).
     */
    data class Player(val mediaId: String, val queueIds: List<String> = emptyList()) : AppScreen()
    data object Downloads : AppScreen()
    data object Messages : AppScreen()
    data object Settings : AppScreen()
    data object ServerStatus : AppScreen()
    data object Sync : AppScreen()
    data object Profiles : AppScreen()
    data object SpeedTest : AppScreen()
    data object PlaylistDevice : AppScreen()
}
