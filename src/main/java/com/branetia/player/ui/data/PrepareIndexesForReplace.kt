package com.branetia.player.ui.data

/**
 * Result is what publishCatalog later applies via applyIndexes.
 */
private suspend fun prepareIndexesForReplace(content: List<MediaContent>): ContentRepository.PreparedIndexes =
    ContentRepository.prepareIndexes(content)
