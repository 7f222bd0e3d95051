package com.branetia.player.ui.data

private class ApplyPreparedItemUpdate(
    private val isStillCurrent: () -> Boolean,
    private val prepared: ContentRepository.PreparedItemUpdate
) {
    fun run() {
        // Only apply when nothing else changed the repository since the update was prepared.
        if (!isStillCurrent() || ContentRepository.revision != prepared.baseRevision) return
        ContentRepository.snapshot = prepared.snapshot
        ContentRepository.applyIndexes(prepared.indexes)
        // Incrementing revision makes any other update prepared from the same base revision skip.
        ContentRepository.revision += 1
    }
}
