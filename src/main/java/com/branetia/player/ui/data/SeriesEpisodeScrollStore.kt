/*
 * Remembers the first visible episode row for each profile source, series and season (season may
 * be null), kept in memory only. Unknown keys read as 0, and negative indexes are saved as 0.
 */
package com.branetia.player.ui.data

import java.util.LinkedHashMap

object SeriesEpisodeScrollStore {
    private val indexes = LinkedHashMap<Triple<String, String, Int?>, Int>()

    fun get(seriesId: String, season: Int?): Int {
        return indexes[Triple(ProfileScope.sourceKey(), seriesId, season)] ?: 0
    }

    fun save(seriesId: String, season: Int?, firstVisibleIndex: Int) {
        indexes[Triple(ProfileScope.sourceKey(), seriesId, season)] = firstVisibleIndex.coerceAtLeast(0)
    }
}
