/*
 * Holds one match's immutable display data: teams, competition, start time in epoch milliseconds,
 * status, and an optional score, league and logos.
 */
package com.branetia.player.ui.data

/**
 * Fields with defaults may be omitted when constructing; as a data class it compares by value and
 * offers copy.
 */
data class MatchItem(
    val id: String,
    val sport: String,
    val competition: String,
    val leagueId: String? = null,
    val home: String,
    val away: String,
    val startEpochMs: Long,
    val status: String,
    val score: String? = null,

    val homeLogoUrl: String? = null,
    val awayLogoUrl: String? = null,
    val competitionLogoUrl: String? = null,

    // Whether the home side is shown
    val homeVisible: Boolean = true
)
