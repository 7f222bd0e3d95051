/*
 * Collects remote key events and opens the player controls on each key-down other than Back.
 */
package com.branetia.player.ui.player

import android.view.KeyEvent

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.branetia.player.ui.device.RemoteInputBus

import kotlinx.coroutines.flow.FlowCollector

internal class RemoteKeyCollector(
    private val controlsVisible: MutableState<Boolean>,
    private val controlPulse: MutableLongState,
) : FlowCollector<RemoteInputBus.RemoteKey> {
    override suspend fun emit(value: RemoteInputBus.RemoteKey) {
        // Any remote key press except Back reveals the controls and restarts their hide timer.
        if (value.action == KeyEvent.ACTION_DOWN &&
            value.keyCode != KeyEvent.KEYCODE_BACK
        ) {
            controlsVisible.value = true
            // A new monotonic timestamp makes the value change even when controlsVisible is
            // already true.
            controlPulse.longValue = System.nanoTime()
        }
    }
}
