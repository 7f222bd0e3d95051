/*
 * Resets the catalog view when a category is chosen. It cancels the pending item focus job, marks
 * the category as selected, clears the focused item and scrolls the grid back to its start. It
 * then saves that position and raises a flag so the first item takes focus next.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentCategory
import com.branetia.player.ui.data.ContentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CategorySelectionReset(
    private val mediaItemFocusJob: Array<Job?>,
    private val category: ContentCategory,
    private val scope: CoroutineScope,
    private val type: ContentType,
    private val categoryListState: LazyListState,
    private val initialGridRestorePending: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val focusedItemId: MutableState<String>,
    private val gridState: LazyGridState,
    private val pendingFirstItemFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Slot 0 holds the item focus job that other focus helpers also receive, so a stale focus
        // move started for the old category cannot land after the switch.
        mediaItemFocusJob[0]?.cancel()
        initialGridRestorePending.value = false
        selected.value = category.id
        // An empty id means no item is focused; the same empty value is saved as the item id
        // below.
        focusedItemId.value = ""
        // The scroll runs in a coroutine and may not have finished when the save below runs.
        scope.launch {
            gridState.scrollToItem(0)
        }
        // The grid offset is saved as 0 instead of being read from gridState, because the launched
        // scroll may still be pending at this point.
        CatalogNavigationStore.save(
            type,
            category.id,
            "",
            categoryListState.firstVisibleItemIndex,
            0
        )
        pendingFirstItemFocus.value = true
    }
}
