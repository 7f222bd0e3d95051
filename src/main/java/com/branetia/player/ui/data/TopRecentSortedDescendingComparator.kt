package com.branetia.player.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

private class TopRecentSortedDescendingComparator<T>
    : Comparator<T> {
    /**
     * Same order as the descending comparator: b is compared before a, newest first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as MediaContent).addedAtEpochSeconds, (a as MediaContent).addedAtEpochSeconds)
}
