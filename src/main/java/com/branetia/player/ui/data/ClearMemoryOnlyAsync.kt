package com.branetia.player.ui.data

/**
 * Touches no files; it only delegates to ContentRepository.clearMemoryOnly.
 */
private suspend fun clearMemoryOnlyAsync() {
    ContentRepository.clearMemoryOnly()
}
