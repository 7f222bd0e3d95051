/*
 * Orders files by last-modified time, oldest first.
 */
package com.branetia.player.ui.data

import java.util.Comparator

class PruneEpisodeDiskByModified<T> : Comparator<Any?> {
                                                    /**
                                                     * lastModified() returns 0 when the time is
                                                     * unavailable, so such files sort first.
                                                     */
                                                    override fun compare(a: Any?, b: Any?): Int = compareValues((a as java.io.File).lastModified(), (b as java.io.File).lastModified())
                                                }
