/*
 * Function object that clears the pending first-channel-focus flag and then asks the category list
 * to focus the currently selected category. It forwards the shared job holders, focus requesters,
 * scope, list state and density to the requestCategoryFocus extension on the category list, and
 * returns that call's Boolean result.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.branetia.player.ui.data.ContentCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CategoryFocusRestorer(
    private val pendingFirstChannelFocus: MutableState<Boolean>,
    private val selectedCategory: MutableState<String>,
    private val categories: List<ContentCategory>,
    private val channelFocusJob: Array<Job?>,
    private val categoryFocusJob: Array<Job?>,
    private val categoryFocusRequesters: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val density: Density,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Cleared on every invoke, even when the focus request below returns false.
        pendingFirstChannelFocus.value = false
        return categories.requestCategoryFocus(
            channelFocusJob,
            categoryFocusJob,
            categoryFocusRequesters,
            scope,
            categoryListState,
            density,
            selectedCategory.value,
            false,
        )
    }
}
