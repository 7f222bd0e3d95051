/*
 * Stateless function object whose invoke returns true on every call.
 */
package com.branetia.player.ui.screens

internal object AlwaysFocused : () -> Boolean {
    override fun invoke(): Boolean = true
}
