/*
 * Turns D-pad presses into Compose focus moves on TV only. On other form factors it returns false,
 * so the event is left unconsumed.
 */
package com.branetia.player.ui

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent

import com.branetia.player.ui.device.FormFactor

class DpadKeyHandler(
    private val formFactor: FormFactor,
    private val focusManager: FocusManager
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Only ACTION_DOWN is handled, so one press moves focus once rather than again on key-up.
        return if (formFactor != FormFactor.TV || native.action != AndroidKeyEvent.ACTION_DOWN) {
            false
        } else when (native.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> focusManager.moveFocus(FocusDirection.Up)
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> focusManager.moveFocus(FocusDirection.Down)
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> focusManager.moveFocus(FocusDirection.Left)
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> focusManager.moveFocus(FocusDirection.Right)
            else -> false
        }
    }
}
