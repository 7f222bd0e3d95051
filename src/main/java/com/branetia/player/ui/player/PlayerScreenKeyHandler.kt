/*
 * Turns TV remote key presses on the player screen into back handling and D-pad focus moves,
 * returning true when the event is consumed. One instance holds the screen's Compose state holders
 * and focus requesters. Back presses pass most of them to handlePlayerBack, while D-pad Up and
 * Down read the overlay, controls and focus flags to pick which requester gets focus. Keys on
 * other form factors get no handling here.
 */
package com.branetia.player.ui.player

import android.content.Context
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.device.FormFactor

// ─── Device key handler ────────────────────────────────────────────────────────
internal class PlayerScreenKeyHandler(
    private val formFactor: FormFactor,
    private val showNextEpisode: Boolean,
    private val item: MediaContent,
    private val reconnectFailed: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val currentItem: State<MediaContent>,
    private val activeMediaId: MutableState<String>,
    private val context: Context,
    private val resumeMediaId: MutableState<String>,
    private val currentId: State<String>,
    private val player: ExoPlayer,
    private val resumePending: MutableState<Boolean>,
    private val preservedPositionMs: MutableLongState,
    private val preservedDurationMs: MutableLongState,
    private val showScreenSize: MutableState<Boolean>,
    private val controlPulse: MutableLongState,
    private val showTracks: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val actionControlFocused: MutableState<Boolean>,
    private val seekBarFocused: MutableState<Boolean>,
    private val rootFocus: FocusRequester,
    private val nextEpisodeButtonFocused: MutableState<Boolean>,
    private val nextEpisodeFocus: FocusRequester,
    private val screenSizeButtonFocus: FocusRequester,
    private val seekFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Only the first ACTION_DOWN of a press is acted on. Key-up events and auto-repeats from a
     * held key fall through unconsumed, except TV back, which is consumed in every phase so it
     * does not propagate further.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // On TV the back key is always consumed; only the first press triggers the back handling
        if (formFactor == FormFactor.TV && nativeEvent.keyCode == NativeKeyEvent.KEYCODE_BACK) {
            if (nativeEvent.action == NativeKeyEvent.ACTION_DOWN && nativeEvent.repeatCount == 0) {
                handlePlayerBack(
                    formFactor,
                    reconnectFailed,
                    onBack,
                    currentItem,
                    activeMediaId,
                    context,
                    resumeMediaId,
                    currentId,
                    player,
                    resumePending,
                    preservedPositionMs,
                    preservedDurationMs,
                    showScreenSize,
                    controlPulse,
                    showTracks,
                    showReport,
                    controlsVisible,
                    actionControlFocused,
                    seekBarFocused,
                    rootFocus,
                )
            }
            // Also returned for key-up and repeat events, so holding the back key never triggers a
            // second back action.
            return true
        }
        if (formFactor != FormFactor.TV ||
            nativeEvent.action != NativeKeyEvent.ACTION_DOWN ||
            nativeEvent.repeatCount != 0
        ) {
            // A non-TV form factor lands here for every key, including back, so all of them are
            // left to other handlers.
            return false
        }
        return when {
            // Branches are tried in order. With no overlay open and controls showing, Up first
            // goes to the next-episode button when it is offered and not already focused. For
            // example, Up while the seek bar has focus and showNextEpisode is true lands on that
            // button rather than the screen size button.
            !showScreenSize.value && !showTracks.value && !showReport.value &&
                controlsVisible.value && showNextEpisode &&
                nativeEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP &&
                !nextEpisodeButtonFocused.value -> {
                // runCatching drops any exception from requestFocus, such as a requester not yet
                // attached, yet the key still reports as consumed.
                runCatching { nextEpisodeFocus.requestFocus() }
                true
            }
            // Reached when no next-episode button is offered or it already has focus. Up then
            // moves to the screen size button unless an action control is already focused.
            !showScreenSize.value && !showTracks.value && !showReport.value &&
                controlsVisible.value &&
                nativeEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP &&
                !actionControlFocused.value -> {
                runCatching { screenSizeButtonFocus.requestFocus() }
                true
            }
            // Down goes from the action row back to the seek bar, except for CHANNEL items, where
            // the key is left unconsumed.
            !showScreenSize.value && !showTracks.value && !showReport.value &&
                controlsVisible.value &&
                nativeEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN &&
                actionControlFocused.value &&
                item.type != ContentType.CHANNEL -> {
                runCatching { seekFocus.requestFocus() }
                true
            }
            else -> false
        }
    }
}
