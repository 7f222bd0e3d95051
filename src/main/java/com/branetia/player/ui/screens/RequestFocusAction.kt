/*
 * Wraps a FocusRequester as a no-argument callback that requests focus each time it is invoked.
 */
package com.branetia.player.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal class RequestFocusAction(
    private val focusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        focusRequester.requestFocus()
    }
}
