package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentType

/**
 * Holds the live state holders rather than their values, so dispose records whatever is current
 * when the effect leaves composition.
 */
class CatalogNavigationSaver(
    private val type: ContentType,
    private val gridState: LazyGridState,
    private val selectedDelegate: MutableState<String>,
    private val focusedItemIdDelegate: MutableState<String>,
    private val categoryWindowStartDelegate: MutableIntState,
) : DisposableEffectResult {
    /**
     * Only the first visible item index is stored. The scroll offset within that item is not kept.
     */
    override fun dispose() {
            CatalogNavigationStore.save(
        type = type,
        categoryId = selectedDelegate.value,
        itemId = focusedItemIdDelegate.value,
        categoryFirstVisibleIndex = categoryWindowStartDelegate.intValue,
        itemFirstVisibleIndex = gridState.firstVisibleItemIndex,
    )
    }
}
