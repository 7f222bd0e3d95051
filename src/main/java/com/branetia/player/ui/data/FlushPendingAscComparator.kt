/*
 * Orders cloud resume entries by updatedAtMs ascending, so the oldest entry sorts first.
 */
package com.branetia.player.ui.data

import com.branetia.player.ui.network.CloudResumeEntry

internal class FlushPendingAscComparator<T> : Comparator<CloudResumeEntry> {
    override fun compare(a: CloudResumeEntry, b: CloudResumeEntry) =
        compareValues(a.updatedAtMs, b.updatedAtMs)
}
