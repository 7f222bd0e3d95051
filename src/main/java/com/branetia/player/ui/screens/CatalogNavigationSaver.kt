/*
 * Saves a catalog screen's navigation position when a Compose disposable effect ends. The
 * constructor keeps the live state holders rather than copies of their values, so dispose reads
 * whatever selection, focus and scroll offsets are current at teardown.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentType

class CatalogNavigationSaver(
    private val type: ContentType,
    private val gridState: LazyGridState,
    private val selectedCategoryId: MutableState<String>,
    private val focusedItemId: MutableState<String>,
    private val categoryWindowStart: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
            // The category position comes from the tracked window start, while the item position
            // is read straight from the grid's first visible index.
            CatalogNavigationStore.save(
        type = type,
        categoryId = selectedCategoryId.value,
        itemId = focusedItemId.value,
        categoryFirstVisibleIndex = categoryWindowStart.intValue,
        itemFirstVisibleIndex = gridState.firstVisibleItemIndex,
    )
    }
}
