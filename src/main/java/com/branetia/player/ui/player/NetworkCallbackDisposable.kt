/*
 * Effect cleanup for a network callback: on disposal it marks the callback as disposed, cancels
 * any pending handoff job and unregisters the callback.
 */
package com.branetia.player.ui.player

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal class NetworkCallbackDisposable(
    private val callbackDisposed: Ref.BooleanRef,
    private val networkHandoffJob: Array<Job?>,
    private val effectScope: DisposableEffectScope,
    private val cm: ConnectivityManager?,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // The shared flag is set first, so other holders of this ref see the disposal before the
        // job is cancelled.
        callbackDisposed.element = true
        networkHandoffJob[0]?.cancel()
        // runCatching swallows any exception from unregistering, such as for a callback that is
        // not registered, and a null manager skips the call.
        runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}
