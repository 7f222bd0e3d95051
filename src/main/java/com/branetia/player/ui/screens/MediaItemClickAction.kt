/*
 * Handles a click on a catalog grid item. It marks the item as focused, saves the current browsing
 * position, then passes the item to the onItem callback with an empty list.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

internal class MediaItemClickAction(
    private val item: MediaContent,
    private val type: ContentType,
    private val gridState: LazyGridState,
    private val onItem: (MediaContent, List<String>) -> Unit,
    private val focusedItemId: MutableState<String>,
    private val selected: MutableState<String>,
    private val categoryWindowStart: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        focusedItemId.value = item.id
        // The snapshot is taken before onItem runs. It captures the content type, the selected
        // value, the item id, the category window start and the grid's first visible index.
        CatalogNavigationStore.save(type, selected.value, item.id, categoryWindowStart.intValue, gridState.firstVisibleItemIndex)
        onItem(item, emptyList())
    }
}
