/*
 * Orders snapshot map entries by their updatedAtMs, newest first, by passing b before a to
 * compareValues.
 */
package com.branetia.player.ui.data

internal class BackfillLocalResumeDescComparator<T> : Comparator<Map.Entry<String, PlaybackSnapshot>> {
    override fun compare(a: Map.Entry<String, PlaybackSnapshot>, b: Map.Entry<String, PlaybackSnapshot>) =
        compareValues(b.value.updatedAtMs, a.value.updatedAtMs)
}
