package com.branetia.player.ui.screens

/**
 * Shared stateless handler that returns true on every call.
 */
private object AlwaysFocused : () -> Boolean {
    override fun invoke(): Boolean = true
}
