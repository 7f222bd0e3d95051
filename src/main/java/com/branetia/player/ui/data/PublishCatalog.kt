package com.branetia.player.ui.data

private suspend fun publishCatalog(
    categories: List<ContentCategory>,
    content: List<MediaContent>,
    syncedAtMs: Long,
    prepared: ContentRepository.PreparedIndexes,
) {
    ContentRepository.snapshot = ContentRepository.Snapshot(categories, content, syncedAtMs)
    ContentRepository.applyIndexes(prepared)
    // Revision increments only after both snapshot and indexes have been replaced.
    ContentRepository.revision++
    CloudResumeStore.onCatalogPublished()
}
