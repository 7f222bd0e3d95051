/*
 * Immutable switches for app sections and tools, each enabled by default; copy() can turn off
 * single ones.
 */
package com.branetia.player.ui.data

data class FeatureFlags(
    val diagnosticsEnabled: Boolean = true,
    val reportIssueEnabled: Boolean = true,
    val serverStatusEnabled: Boolean = true,
    val matchesEnabled: Boolean = true,
    val sportsShortcutEnabled: Boolean = true,
    val liveTvEnabled: Boolean = true,
    val moviesEnabled: Boolean = true,
    val seriesEnabled: Boolean = true,
    val recentlyAddedEnabled: Boolean = true,
    val continueWatchingEnabled: Boolean = true,
)
