package com.branetia.player.ui.device

import android.view.KeyEvent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object RemoteInputBus {
    data class RemoteKey(val keyCode: Int, val action: Int, val repeatCount: Int)

    /**
     * Opaque identity for a single interceptor registration. Returned by [installInterceptor]
     * and consumed by [clearInterceptor] so a stale owner can never remove an interceptor
     * that was installed after its own.
     */
    data class InterceptorToken(val id: Long)

    /** Timestamps (System.nanoTime) of key-down events. */
    private val _events = MutableSharedFlow<Long>(extraBufferCapacity = 64)
    val events: SharedFlow<Long> = _events.asSharedFlow()

    /** Raw key events. */
    private val _keys = MutableSharedFlow<RemoteKey>(extraBufferCapacity = 64)
    val keys: SharedFlow<RemoteKey> = _keys.asSharedFlow()

    /**
     * Optional interceptor. Only one active interceptor is supported; installing a new one
     * replaces the previous one. Callers should pair install/clear so it's cleaned up when
     * the owner goes away.
     */
    private val nextToken = AtomicLong(1)

    /**
     * Volatile so a handler installed on one thread is seen by dispatch on another.
     */
    @Volatile
    private var interceptor: InstalledInterceptor? = null

    private data class InstalledInterceptor(val token: InterceptorToken, val handler: (RemoteKey) -> Boolean)

    fun dispatch(event: KeyEvent): Boolean {
        val key = RemoteKey(event.keyCode, event.action, event.repeatCount)
        /**
         * tryEmit never suspends the caller; if a slow collector has filled the 64 extra slots,
         * the key is dropped.
         */
        _keys.tryEmit(key)
        if (event.action == KeyEvent.ACTION_DOWN) {
            _events.tryEmit(System.nanoTime())
        }
        /**
         * Both flows receive the key before the interceptor runs, so consuming it never hides it
         * from collectors. This returns false when no interceptor is installed.
         */
        return interceptor?.handler?.invoke(key) == true
    }

    fun installInterceptor(handler: (RemoteKey) -> Boolean): InterceptorToken {
        // getAndIncrement gives every install a distinct id starting at 1, so equal tokens mean
        // the same registration.
        val token = InterceptorToken(nextToken.getAndIncrement())
        interceptor = InstalledInterceptor(token, handler)
        return token
    }

    /**
     * Clears the active interceptor only if [token] matches the currently installed one,
     * so a stale clear cannot drop an interceptor installed later.
     */
    fun clearInterceptor(token: InterceptorToken) {
        if (interceptor?.token == token) interceptor = null
    }

    /** Unconditionally drops whatever's installed. */
    fun clearAllInterceptors() { interceptor = null }
}
