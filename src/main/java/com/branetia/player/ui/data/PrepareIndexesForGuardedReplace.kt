package com.branetia.player.ui.data

/**
 * Result is the PreparedIndexes taken by publishCatalogIfCurrent.
 */
private suspend fun prepareIndexesForGuardedReplace(
    content: List<MediaContent>,
): ContentRepository.PreparedIndexes = ContentRepository.prepareIndexes(content)
