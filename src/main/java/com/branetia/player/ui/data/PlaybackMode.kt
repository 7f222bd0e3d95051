/*
 * Declares five playback modes, with no data or behavior attached.
 */
package com.branetia.player.ui.data

enum class PlaybackMode { AUTO, FAST, BALANCED, STABLE, LOW_LATENCY }
