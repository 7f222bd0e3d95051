/*
 * A save merges: any argument left out keeps its stored value, and get returns a blank default
 * State until the first save for the current key.
 */
package com.branetia.player.ui.data

// Visual catalog positions are UI state, kept in memory per source key and
// content type.
internal object CatalogNavigationStore {
    data class State(
        val categoryId: String = "",
        val itemId: String = "",
        val categoryFirstVisibleIndex: Int = 0,
        val itemFirstVisibleIndex: Int = 0
    )

    /**
     * Keyed by ProfileScope.sourceKey() read at call time, so each source keeps its own entries.
     */
    private val states = mutableMapOf<Pair<String, ContentType>, State>()

    private fun key(type: ContentType): Pair<String, ContentType> =
        ProfileScope.sourceKey() to type

    fun get(type: ContentType): State = states[key(type)] ?: State()

    fun save(
        type: ContentType,
        categoryId: String,
        itemId: String = get(type).itemId,
        categoryFirstVisibleIndex: Int = get(type).categoryFirstVisibleIndex,
        itemFirstVisibleIndex: Int = get(type).itemFirstVisibleIndex
    ) {
        // Negative indices are clamped, so a categoryFirstVisibleIndex of -3 is stored as 0.
        states[key(type)] = State(
            categoryId = categoryId,
            itemId = itemId,
            categoryFirstVisibleIndex = categoryFirstVisibleIndex.coerceAtLeast(0),
            itemFirstVisibleIndex = itemFirstVisibleIndex.coerceAtLeast(0)
        )
    }

    fun clear(type: ContentType) { states.remove(key(type)) }
}
