/*
 * Calls FavoritesStore.toggle with the wrapped item's id each time it is invoked as a no-argument
 * callback.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent

internal class FavoriteToggleAction(
    private val item: MediaContent,
) : () -> Unit {
    override fun invoke() {
        FavoritesStore.toggle(item.id)
    }
}
