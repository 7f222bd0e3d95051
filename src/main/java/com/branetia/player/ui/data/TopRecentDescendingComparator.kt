package com.branetia.player.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

private class TopRecentDescendingComparator<T>
    : Comparator<T> {
    /**
     * Arguments are swapped so the newest addedAtEpochSeconds sorts first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as MediaContent).addedAtEpochSeconds, (a as MediaContent).addedAtEpochSeconds)
}
