package com.branetia.player.ui.data

/**
 * Returns true for hidden items, so negate it to keep visible ones.
 */
private class ItemHiddenFilter(private val store: HiddenCategoriesStore) : (MediaContent) -> Boolean {
    override fun invoke(item: MediaContent): Boolean = store.isItemHidden(item)
}
