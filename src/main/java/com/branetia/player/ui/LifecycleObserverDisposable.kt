package com.branetia.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.branetia.player.ui.data.AppRuntimeState

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; the foreground flag is cleared even when lifecycle
     * is null.
     */
    override fun dispose() {
        lifecycle?.removeObserver(observer)
        AppRuntimeState.setForeground(false)
    }
}
