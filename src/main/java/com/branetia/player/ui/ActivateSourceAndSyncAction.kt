/*
 * Switches the app to a newly chosen source and restarts syncing, but only when that source
 * differs from the one already activated. The two are compared by their stableSourceFingerprint
 * values. If they match, or if saving fails, nothing else changes.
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
import com.branetia.player.ui.data.stableSourceFingerprint

internal class ActivateSourceAndSyncAction(
    private val context: Context,
    private val selectedSource: SourceConfig,
    private val backStack: SnapshotStateList<AppScreen>,
    private val screenState: MutableState<AppScreen>,
    private val syncAttemptState: MutableIntState
) {
    suspend operator fun invoke() {
        val currentSource = ActivationStore.source(context)
        val sourceChanged =
            selectedSource.stableSourceFingerprint() != currentSource.stableSourceFingerprint()
        // Picking the already active source returns here, so no cache is cleared and navigation
        // stays as it is.
        if (!sourceChanged) return
        val saved = ActivationStore.saveActivated(context, selectedSource)
        // A failed save stops here, before any profile, cache or screen state is touched.
        if (saved.isFailure) return
        PlaylistProfilesStore.ensureCurrent(context, selectedSource)
        ContentRepository.clearCacheAsync(context)
        backStack.clear()
        screenState.value = AppScreen.Sync
        // The increment changes observable state even when the screen was already Sync.
        syncAttemptState.value++
    }
}
