/*
 * Compares two MediaContent items by season, lowest first.
 */
package com.branetia.player.ui.data

import java.util.Comparator

class EpisodesForSeriesCompareBy<T> : Comparator<Any?> {
                                            /**
                                             * Missing seasons are treated as 0, which places them
                                             * ahead of numbered seasons such as 1.
                                             */
                                            override fun compare(a: Any?, b: Any?): Int = compareValues((a as com.branetia.player.ui.data.MediaContent).season ?: 0, (b as com.branetia.player.ui.data.MediaContent).season ?: 0)
                                        }
