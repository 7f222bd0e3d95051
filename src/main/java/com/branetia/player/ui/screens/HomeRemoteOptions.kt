/*
 * Immutable flags choosing which home sections appear, plus how many recently added items to show.
 */
package com.branetia.player.ui.screens

internal data class HomeRemoteOptions(
    val showAnnouncement: Boolean,
    val showQuickCategories: Boolean,
    val showMatches: Boolean,
    val showSportsShortcut: Boolean,
    val showContinueWatching: Boolean,
    val showRecentlyAdded: Boolean,
    val recentlyAddedCount: Int,
    val showLive: Boolean,
    val showMovies: Boolean,
    val showSeries: Boolean,
)
