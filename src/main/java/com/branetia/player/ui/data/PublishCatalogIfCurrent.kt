package com.branetia.player.ui.data

private suspend fun publishCatalogIfCurrent(
    isStillCurrent: () -> Boolean,
    categories: List<ContentCategory>,
    content: List<MediaContent>,
    syncedAtMs: Long,
    prepared: ContentRepository.PreparedIndexes,
): Boolean {
    // Checked before any state changes, so a false return means nothing was published.
    if (!isStillCurrent()) return false
    ContentRepository.snapshot = ContentRepository.Snapshot(categories, content, syncedAtMs)
    ContentRepository.applyIndexes(prepared)
    ContentRepository.revision++
    CloudResumeStore.onCatalogPublished()
    return true
}
