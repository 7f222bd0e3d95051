package com.branetia.player.ui.data

/**
 * Process-wide flag telling whether the app is currently in the foreground.
 */
object AppRuntimeState {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var foreground: Boolean = false
}
