package com.branetia.player

import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable

import com.branetia.player.ui.GoldApp
import com.branetia.player.ui.device.RemoteInputBus

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drop any stale key interceptors before composing.
        RemoteInputBus.clearAllInterceptors()
        setContent { AppRoot() }
    }

    /**
     * Detach all global key interceptors when the Activity is torn down.
     */
    override fun onDestroy() {
        // The bus is global, so interceptors would otherwise outlive this Activity.
        RemoteInputBus.clearAllInterceptors()
        super.onDestroy()
    }

    /**
     * Feed every key event through [RemoteInputBus] first. If the bus
     * consumes it, the event is swallowed; otherwise it takes the normal
     * `super.dispatchKeyEvent` path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A consumed event returns true here and never reaches the default focus and back-key
        // handling.
        if (RemoteInputBus.dispatch(event)) return true
        return super.dispatchKeyEvent(event)
    }
}

/** The composition root that [MainActivity] sets: the app shell. */
@Composable
fun AppRoot() {
    GoldApp()
}
