/*
 * Keys each lazy-list entry by its item id alone, ignoring the index.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.MediaContent

internal object SearchItemKey : (Int, MediaContent) -> String {
    override fun invoke(index: Int, item: MediaContent): String = item.id
}
