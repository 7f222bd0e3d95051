package com.branetia.player.ui.data

private class UpdateItemIfCurrent(
    private val isStillCurrent: () -> Boolean,
    private val updated: MediaContent
) {
    fun run() {
        if (!isStillCurrent()) return
        ContentRepository.episodeItems[updated.id] = updated
        // Bumping revision makes any update prepared before this one skip when it is applied.
        ContentRepository.revision += 1
    }
}
