package com.branetia.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun playerScreenReconnectCheck(
    player: ExoPlayer,
    reconnectAttempt: MutableIntState,
    reconnectFailed: MutableState<Boolean>
) {
    // Waits 8 s. If playback has not resumed by then, both states are left as they were.
    delay(PlaybackRecoveryPolicy.STABLE_PLAYBACK_MS)
    if (player.isPlaying) {
        reconnectAttempt.intValue = 0
        // Playback is still running after the wait: reset the reconnect state
        reconnectFailed.value = false
    }
}
