package com.branetia.player.ui.data

internal fun ContentRepository.prepareItemsUpdate(
    baseSnapshot: Snapshot,
    byId: Map<String, MediaContent>,
): Pair<Snapshot, PreparedIndexes>? {
    // Ids in byId that are absent from the snapshot are ignored. With no match, the result is
    // null.
    var changed = false
    val next = baseSnapshot.content.map { item ->
        byId[item.id]?.also { changed = true } ?: item
    }
    return if (!changed) null else Pair(baseSnapshot.copy(content = next), prepareIndexes(next))
}
