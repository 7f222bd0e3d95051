/*
 * Sorts pairs whose second element is a PlaybackSnapshot by that snapshot's updatedAtMs.
 */
package com.branetia.player.ui.data

import java.util.Comparator

// Most recently updated snapshot first.
class ContinueWatchingRecency<T> : Comparator<Any?> {
                                        /**
                                         * The arguments are swapped (b before a) to give
                                         * descending order, so 500 sorts before 200.
                                         */
                                        override fun compare(a: Any?, b: Any?): Int = compareValues(((b as kotlin.Pair<*, *>).second as PlaybackSnapshot).updatedAtMs, ((a as kotlin.Pair<*, *>).second as PlaybackSnapshot).updatedAtMs)
                                    }
