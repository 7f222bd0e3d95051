/*
 * Filters media items down to those matching an already normalized search string, sharing one
 * cache map across every match check.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.MediaContent
import java.util.concurrent.ConcurrentHashMap

internal class LiveCatalogFilter(
    private val source: List<MediaContent>,
    private val normalized: String,
    private val liveSearchTextCache: ConcurrentHashMap<String, String>
) {
    fun execute(): List<MediaContent> {
        // Keeps the source order, and an empty source yields an empty list.
        return source.filter { it.matchesCatalogSearch(normalized, liveSearchTextCache) }
    }
}
