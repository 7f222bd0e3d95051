/*
 * Effect cleanup that tears down playback. On disposal it cancels both retry-related jobs, saves
 * progress for non-channel content, then detaches the listener and releases the player. The shared
 * state objects are held only so the save call can read and update them.
 */
package com.branetia.player.ui.player

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal class PlaybackDisposable(
    private val stableResetJob: Ref.ObjectRef<Job?>,
    private val reconnectJob: Array<Job?>,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val currentItem: State<MediaContent>,
    private val context: Context,
    private val resumeMediaId: MutableState<String>,
    private val currentId: State<String>,
    private val resumePending: MutableState<Boolean>,
    private val preservedPositionMs: MutableLongState,
    private val preservedDurationMs: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // The jobs are cancelled first, so no pending job is left running against a player that is
        // about to be released.
        stableResetJob.element?.cancel()
        reconnectJob[0]?.cancel()
        // Channel items are skipped, so no progress is saved for them.
        if (currentItem.value.type != ContentType.CHANNEL) {
            // The save runs before release, while the player is still usable, and uses urgentCloud
            // = true, as the listener's pause and end saves do.
            saveCurrentProgress(context, currentItem, resumeMediaId, currentId, player, resumePending, preservedPositionMs, preservedDurationMs, urgentCloud = true)
        }
        // The listener is removed before release, so this listener gets no further callbacks from
        // the player being torn down.
        player.removeListener(listener)
        player.release()
    }
}
