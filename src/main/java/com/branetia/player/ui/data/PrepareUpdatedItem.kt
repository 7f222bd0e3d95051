package com.branetia.player.ui.data

/** Fast single-item update that patches the existing indexes when the item's placement is unchanged. */
internal fun ContentRepository.prepareUpdatedItem(
    baseSnapshot: Snapshot,
    updated: MediaContent,
    baseTypeIndex: Map<ContentType, List<MediaContent>>,
    baseCategoryIndex: Map<Pair<ContentType, String>, List<MediaContent>>,
    baseRecentByType: Map<ContentType, List<MediaContent>>,
    baseTopByType: Map<ContentType, List<MediaContent>>,
    baseIdIndex: Map<String, MediaContent>,
    baseRecentAll: List<MediaContent>,
    baseSearchIndex: Map<String, String>,
    baseRevision: Int,
): PreparedItemUpdate? {
    // An id absent from the snapshot returns null and nothing is prepared.
    val index = baseSnapshot.content.indexOfFirst { it.id == updated.id }
    if (index < 0) return null
    val previous = baseSnapshot.content[index]
    val nextContent = baseSnapshot.content.toMutableList().also { it[index] = updated }

    // These fields are never patched in place. A change to any of them rebuilds every index from
    // the new content.
    val fullIndexNeeded = previous.type != updated.type ||
        previous.serverCategoryId != updated.serverCategoryId ||
        previous.goldCategoryIds != updated.goldCategoryIds ||
        previous.addedAtEpochSeconds != updated.addedAtEpochSeconds
    val indices = if (fullIndexNeeded) {
        prepareIndexes(nextContent)
    } else {
        // Placement is unchanged, so each list keeps its order and only the matching entry is
        // swapped.
        val typeValues = baseTypeIndex[previous.type].orEmpty()
            .map { if (it.id == updated.id) updated else it }
        val categoryIndex = baseCategoryIndex.toMutableMap()
        buildSet {
            if (previous.serverCategoryId.isNotBlank()) add(previous.type to previous.serverCategoryId)
            // Keys prefixed "series_parent:" are left untouched here.
            previous.goldCategoryIds
                .filterNot { it.startsWith("series_parent:") }
                .forEach { add(previous.type to it) }
        }.forEach { key ->
            val oldList = baseCategoryIndex[key].orEmpty()
            // Only lists that already hold the item are patched, and no new key is created.
            if (oldList.any { it.id == updated.id }) {
                categoryIndex[key] = oldList.map { if (it.id == updated.id) updated else it }
            }
        }
        val byType = baseTypeIndex.toMutableMap().also { it[previous.type] = typeValues }
        val recentByType = baseRecentByType.toMutableMap().also { map ->
            val old = map[previous.type].orEmpty()
            if (old.any { it.id == updated.id }) {
                map[previous.type] = old.map { if (it.id == updated.id) updated else it }
            }
        }
        // Rating is not in the rebuild check, so the top list is re-sorted: rated items only,
        // highest first, at most 80.
        val topByType = baseTopByType.toMutableMap().also { map ->
            map[previous.type] = typeValues
                .asSequence()
                .filter { it.rating != null }
                .sortedByDescending { it.rating }
                .take(80)
                .toList()
        }
        val idIndex = baseIdIndex.toMutableMap().also { it[updated.id] = updated }
        val recentAll = if (baseRecentAll.any { it.id == updated.id }) {
            baseRecentAll.map { if (it.id == updated.id) updated else it }
        } else baseRecentAll
        PreparedIndexes(
            typeIndex = byType,
            categoryIndex = categoryIndex,
            idIndex = idIndex,
            orderedRecentVisible = recentAll,
            recentByType = recentByType,
            topRatedByType = topByType,
            searchIndex = baseSearchIndex.toMutableMap().also { it[updated.id] = searchableText(updated) },
        )
    }
    // baseRevision travels with the result so that applying it can refuse a stale update.
    return PreparedItemUpdate(
        baseRevision = baseRevision,
        snapshot = baseSnapshot.copy(content = nextContent),
        indices = indices,
    )
}
