/*
 * Waits 60 ms, then calls onBack; if the coroutine is cancelled during the delay, onBack is
 * skipped.
 */
package com.branetia.player.ui.screens

import kotlinx.coroutines.delay

internal suspend fun searchScreenDelayedBack(onBack: () -> Unit) {
    delay(60)
    onBack()
}
