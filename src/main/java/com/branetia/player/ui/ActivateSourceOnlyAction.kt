/*
 * Activates the chosen source without comparing it to the current one, then resets navigation and
 * starts a new sync attempt.
 */
package com.branetia.player.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.data.SourceConfig

internal class ActivateSourceOnlyAction(
    private val context: Context,
    private val selectedSource: SourceConfig,
    private val backStack: SnapshotStateList<AppScreen>,
    private val screenState: MutableState<AppScreen>,
    private val syncAttemptState: MutableIntState
) {
    suspend operator fun invoke() {
        val saved = ActivationStore.saveActivated(context, selectedSource)
        // If the save fails, the method returns before any profile, cache or navigation change.
        if (saved.isFailure) return
        PlaylistProfilesStore.ensureCurrent(context, selectedSource)
        ContentRepository.clearCacheAsync(context)
        // With the back stack cleared before the switch to Sync, there is nothing to navigate back
        // to. The counter increment marks a fresh attempt even if Sync was already showing.
        backStack.clear()
        screenState.value = AppScreen.Sync
        syncAttemptState.value++
    }
}
