/*
 * Effect cleanup whose disposal does nothing, for effects with nothing to release.
 */
package com.branetia.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
