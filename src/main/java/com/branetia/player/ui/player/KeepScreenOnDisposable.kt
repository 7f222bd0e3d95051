/*
 * Effect cleanup that clears the window's keep-screen-on flag on disposal; a null activity or
 * window makes it a no-op.
 */
package com.branetia.player.ui.player

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() { activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
