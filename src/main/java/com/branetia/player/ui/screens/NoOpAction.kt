/*
 * A shared, stateless callback that does nothing when invoked.
 */
package com.branetia.player.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
