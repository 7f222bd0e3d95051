package com.branetia.player.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders by rating, highest first; a missing rating counts as 0.0. */
private class RatingDescendingComparator<T> : Comparator<T> {
    /**
     * Unrated items tie with items rated exactly 0.0.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as MediaContent).rating ?: 0.0, (a as MediaContent).rating ?: 0.0)
}
