/*
 * A shared no-argument predicate whose every call returns true.
 */
package com.branetia.player.ui.screens

internal object AlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
