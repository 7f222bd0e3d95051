/*
 * Focus-change callback for one channel row. When the row gains focus, it records the row's id as
 * the focused channel and saves the current navigation position. Losing focus changes nothing.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.CatalogNavigationStore
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent

internal class ChannelFocusSaver(
    private val item: MediaContent,
    private val categoryListState: LazyListState,
    private val channelListState: LazyListState,
    private val focusedChannelId: MutableState<String>,
    private val selectedCategory: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            focusedChannelId.value = item.id
            // Saves the selected category, this channel's id and the first visible index of each
            // list, all read at the moment focus arrives.
            CatalogNavigationStore.save(
                ContentType.CHANNEL,
                selectedCategory.value,
                item.id,
                categoryListState.firstVisibleItemIndex,
                channelListState.firstVisibleItemIndex,
            )
        }
    }
}
