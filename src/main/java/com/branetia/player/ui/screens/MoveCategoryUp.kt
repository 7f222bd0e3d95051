/*
 * Wraps an upward category move as a no-argument Boolean function that captures the lists, job
 * holders, scroll state and density that moveCategoryFocus takes.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density

import com.branetia.player.ui.data.ContentCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MoveCategoryUp(
    private val index: Int,
    private val requestTop: () -> Unit,
    private val categories: List<ContentCategory>,
    private val channelFocusJob: Array<Job?>,
    private val categoryFocusJob: Array<Job?>,
    private val categoryFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val density: Density
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Step -1 goes back from index. Unlike the downward variant, this one also hands over
        // requestTop, which moveCategoryFocus receives as an extra argument. Its Boolean result is
        // returned as is.
        return moveCategoryFocus(
            categories,
            channelFocusJob,
            categoryFocusJob,
            categoryFocusRequesters,
            scope,
            categoryListState,
            density,
            index,
            -1,
            requestTop
        )
    }
}
