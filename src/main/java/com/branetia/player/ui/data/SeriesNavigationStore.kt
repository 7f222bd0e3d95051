/*
 * Remembers, for each profile source and series, the season and episode last selected, kept in
 * memory only. An unknown series reads as an empty State.
 */
package com.branetia.player.ui.data

import java.util.LinkedHashMap

object SeriesNavigationStore {
    data class State(
        val season: Int? = null,
        val episodeId: String = ""
    )

    private val states = LinkedHashMap<Pair<String, String>, State>()

    private fun key(seriesId: String): Pair<String, String> {
        return ProfileScope.sourceKey() to seriesId
    }

    fun get(seriesId: String): State {
        return states[key(seriesId)] ?: State()
    }

    /**
     * Leaving out episodeId keeps the stored episode when only the season changes. The default is
     * evaluated at call time.
     */
    fun save(seriesId: String, season: Int?, episodeId: String = get(seriesId).episodeId) {
        states[key(seriesId)] = State(season, episodeId)
    }

    fun clear(seriesId: String) {
        states.remove(key(seriesId))
    }
}
