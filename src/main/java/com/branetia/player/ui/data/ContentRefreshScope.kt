/*
 * Records which content types a refresh covers; the defaults, like MOVIES_SERIES, cover movies and
 * series but not live channels.
 */
package com.branetia.player.ui.data

data class ContentRefreshScope(
    val live: Boolean = false,
    val movies: Boolean = true,
    val series: Boolean = true
) {
    /**
     * The when has no else branch, so each ContentType value needs its own flag mapped here.
     */
    fun includes(type: ContentType): Boolean = when (type) {
        ContentType.CHANNEL -> live
        ContentType.MOVIE -> movies
        ContentType.SERIES -> series
    }

    /**
     * These are not opposites: a scope with only movies set is neither empty nor all.
     */
    val isEmpty: Boolean get() = !live && !movies && !series
    val isAll: Boolean get() = live && movies && series

    companion object {
        val MOVIES_SERIES = ContentRefreshScope(live = false, movies = true, series = true)
        val ALL = ContentRefreshScope(live = true, movies = true, series = true)
    }
}
