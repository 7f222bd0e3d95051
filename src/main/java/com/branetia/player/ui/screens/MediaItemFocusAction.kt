/*
 * Focus-change callback for one grid item that acts only when focus is gained. It then records the
 * item as focused and saves the browsing position.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

internal class MediaItemFocusAction(
    private val item: MediaContent,
    private val type: ContentType,
    private val gridState: LazyGridState,
    private val focusedItemId: MutableState<String>,
    private val selected: MutableState<String>,
    private val categoryWindowStart: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(isFocused: Boolean) {
        // Losing focus writes nothing, so the shared focused id and saved position stay as the
        // most recent focus gain left them.
        if (isFocused) {
            focusedItemId.value = item.id
            CatalogNavigationStore.save(type, selected.value, item.id, categoryWindowStart.intValue, gridState.firstVisibleItemIndex)
        }
    }
}
