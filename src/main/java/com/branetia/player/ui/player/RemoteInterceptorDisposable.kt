/*
 * Effect cleanup that clears the remote-input interceptor registered under this token on disposal.
 */
package com.branetia.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

import com.branetia.player.ui.device.RemoteInputBus

internal class RemoteInterceptorDisposable(private val token: RemoteInputBus.InterceptorToken) : DisposableEffectResult {
    override fun dispose() { RemoteInputBus.clearInterceptor(token) }
}
