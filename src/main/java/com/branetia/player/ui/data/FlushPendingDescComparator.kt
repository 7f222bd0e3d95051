/*
 * Orders cloud resume entries by updatedAtMs descending through swapped arguments, newest entry
 * first.
 */
package com.branetia.player.ui.data

import com.branetia.player.ui.network.CloudResumeEntry

internal class FlushPendingDescComparator<T> : Comparator<CloudResumeEntry> {
    override fun compare(a: CloudResumeEntry, b: CloudResumeEntry) =
        compareValues(b.updatedAtMs, a.updatedAtMs)
}
