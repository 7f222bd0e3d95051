package com.branetia.player.ui.device

import android.view.KeyEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val GOLD_LONG_PRESS_MS = 3000L

/**
 * Central TV-modality helper for confirm keys (DPAD_CENTER / ENTER / NUMPAD_ENTER).
 *
 *  - [onClick] fires on key up unless the long press has already fired.
 *  - [onLongClick], when supplied, fires once if the key has been held for ≥ 3 s.
 *    Auto-repeat events from a held key do NOT advance the timer — we only treat the
 *    original ACTION_DOWN as the start anchor.
 *
 * On phone/tablet this collapses to a plain [clickable]; the long-press concept
 * only exists for the TV remote.
 */
fun Modifier.goldAction(
    formFactor: FormFactor,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
): Modifier {
    // Off TV, onLongClick is ignored.
    if (formFactor != FormFactor.TV) return clickable(onClick = onClick)
    return this.composed {
        val scope = rememberCoroutineScope()
        // Single-slot arrays give the callbacks mutable state that survives recomposition without
        // triggering it.
        val longJob = remember { arrayOfNulls<Job>(1) }
        val longTriggered = remember { booleanArrayOf(false) }
        val pressedHere = remember { booleanArrayOf(false) }

        fun cancelPress() {
            longJob[0]?.cancel()
            longJob[0] = null
            longTriggered[0] = false
            pressedHere[0] = false
        }

        // Losing focus mid-press cancels it, so an up that arrives after focus leaves is not
        // consumed here.
        this
            .onFocusChanged { state ->
                if (!state.isFocused) cancelPress()
            }
            .onPreviewKeyEvent { keyEvent ->
                val nativeEvent = keyEvent.nativeKeyEvent
                val isConfirm = nativeEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    nativeEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
                    nativeEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                if (!isConfirm) return@onPreviewKeyEvent false
                when (nativeEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Only the first down starts a press. Auto-repeat downs are consumed but
                        // leave the timer running, so a held key fires onLongClick once after 3000
                        // ms.
                        if (nativeEvent.repeatCount == 0) {
                            cancelPress()
                            pressedHere[0] = true
                            if (onLongClick != null) {
                                longJob[0] = scope.launch {
                                    delay(GOLD_LONG_PRESS_MS)
                                    // Rechecks that the press is still active when the delay ends.
                                    if (pressedHere[0]) {
                                        longTriggered[0] = true
                                        onLongClick()
                                    }
                                }
                            }
                        }
                        true
                    }
                    KeyEvent.ACTION_UP -> {
                        // An up without a matching down here is left unconsumed and never clicks.
                        if (!pressedHere[0]) return@onPreviewKeyEvent false
                        longJob[0]?.cancel()
                        longJob[0] = null
                        // No click after a long press, so one press never produces both callbacks.
                        if (!longTriggered[0]) onClick()
                        longTriggered[0] = false
                        pressedHere[0] = false
                        true
                    }
                    else -> { cancelPress(); false }
                }
            }
            .focusable()
    }
}
