/*
 * Refines a previous comparator by episode number, lowest first, so wrapping a season comparator
 * sorts by season, then episode.
 */
package com.branetia.player.ui.data

import java.util.Comparator

class EpisodesForSeriesThenBy<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
                                            override fun compare(a: Any?, b: Any?): Int {
                                                var result = previous.compare(a, b)
                                                // The episode is only compared when the previous
                                                // comparator reports a tie (0).
                                                if (result != 0) return result
                                                // A null episode counts as 0. For example, S2E3 and
                                                // S2 with no episode compare as 3 vs 0.
                                                result = compareValues((a as com.branetia.player.ui.data.MediaContent).episode ?: 0, (b as com.branetia.player.ui.data.MediaContent).episode ?: 0)
                                                return result
                                            }
                                        }
