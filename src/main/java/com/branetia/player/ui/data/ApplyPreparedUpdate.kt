package com.branetia.player.ui.data

/** Apply the prepared update only when it is still current and the revision has not moved. */
internal fun ContentRepository.applyPreparedUpdate(
    isStillCurrent: () -> Boolean,
    baseRevision: Int,
    prepared: Pair<Snapshot, PreparedIndexes>,
) {
    // A revision bumped since preparing means newer data was written, so this update is dropped.
    if (!isStillCurrent() || revision != baseRevision) return
    snapshot = prepared.first
    applyIndexes(prepared.second)
    revision += 1
}
