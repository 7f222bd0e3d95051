package com.branetia.player.ui.screens

import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent

/**
 * Only the id reaches the store; the rest of item is unused.
 */
private class FavoriteToggleAction(private val item: MediaContent) : () -> Unit {
    override fun invoke() {
        FavoritesStore.toggle(item.id)
    }
}
