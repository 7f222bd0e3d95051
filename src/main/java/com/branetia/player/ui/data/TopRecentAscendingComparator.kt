package com.branetia.player.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

private class TopRecentAscendingComparator<T>
    : Comparator<T> {
    /**
     * Oldest first; an element that is not MediaContent throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as MediaContent).addedAtEpochSeconds, (b as MediaContent).addedAtEpochSeconds)
}
