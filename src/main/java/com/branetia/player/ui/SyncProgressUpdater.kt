/*
 * Copies each sync progress report into Compose state, percent into syncProgress and stage text
 * into syncStage, as a suspend callback the sync can call.
 */
package com.branetia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.SourceSyncManager

internal class SyncProgressUpdater(
    private val syncProgress: MutableIntState,
    private val syncStage: MutableState<String>
) : suspend (SourceSyncManager.SyncProgress) -> Unit {
    override suspend fun invoke(progress: SourceSyncManager.SyncProgress) {
        syncProgress.intValue = progress.percent
        syncStage.value = progress.stage
    }
}
