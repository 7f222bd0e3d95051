package com.branetia.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

/**
 * Holds the caller's state objects, so goBack sees their values when invoked, not when built.
 */
private class GoBackHandler32_1(
    private val focusManager: FocusManager,
    private val backStack: SnapshotStateList<AppScreen>,
    private val screenDelegate: MutableState<AppScreen>,
    private val exitDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = goBack(focusManager, backStack, screenDelegate, exitDialogDelegate)
}
