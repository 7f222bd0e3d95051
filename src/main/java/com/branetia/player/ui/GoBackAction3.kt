package com.branetia.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

/**
 * Wraps goBack as a no-argument callback; behaves exactly like GoBackAction1, 2 and 4.
 */
class GoBackAction3(
    private val focusManager: FocusManager,
    private val backStack: SnapshotStateList<AppScreen>,
    private val screenState: MutableState<AppScreen>,
    private val exitDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        goBack(focusManager, backStack, screenState, exitDialogState)
    }
}
