package com.branetia.player.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

private class TopRecentThenByDescendingComparator<T>(
    private val thisThenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenByDescending.compare(a, b)
        // On a tie, ids are compared with b first, so the larger id comes earlier.
        return if (previousCompare != 0) previousCompare else compareValues((b as MediaContent).id, (a as MediaContent).id)
    }
}
