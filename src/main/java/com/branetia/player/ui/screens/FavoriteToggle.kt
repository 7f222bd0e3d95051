package com.branetia.player.ui.screens

import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent

/**
 * One instance per item; each call passes only that item's id to FavoritesStore.toggle.
 */
private class FavoriteToggle(private val item: MediaContent) : () -> Unit {
    override fun invoke() {
        FavoritesStore.toggle(item.id)
    }
}
