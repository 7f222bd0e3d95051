package com.branetia.player.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

private class TopRecentThenByComparator<T>(
    private val thisThenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Ties in the wrapped order fall back to ascending id, so equal timestamps sort by id.
        return if (previousCompare != 0) previousCompare else compareValues((a as MediaContent).id, (b as MediaContent).id)
    }
}
