package com.branetia.player.ui.network

import com.branetia.player.ui.data.MatchItem
import java.util.Comparator

private class MatchStartComparator : Comparator<MatchItem> {
    /**
     * Sorts ascending by start time, so the earliest match comes first.
     */
    override fun compare(a: MatchItem, b: MatchItem): Int = compareValues(a.startEpochMs, b.startEpochMs)
}
