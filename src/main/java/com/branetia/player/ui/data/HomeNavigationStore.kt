/*
 * Remembers, in memory only and per ProfileScope.sourceKey(), where Home focus and scroll were;
 * save and saveScroll each replace only their own fields and keep the rest.
 */
package com.branetia.player.ui.data

/**
 * Keeps the Home focus position (shelf, item, window start) and scroll offset for each
 * profile source.
 */
object HomeNavigationStore {
    data class State(
        val shelfKey: String = "",
        val itemId: String = "",
        val windowStart: Int = 0,
        val scrollY: Int = 0
    )

    private val states = mutableMapOf<String, State>()

    /**
     * A source with nothing saved reads as a default State with blank keys, so hasSavedFocus is
     * false for it.
     */
    private fun current(): State = states[ProfileScope.sourceKey()] ?: State()

    fun get(): State = current()

    fun save(shelfKey: String, itemId: String, windowStart: Int) {
        val old = current()
        states[ProfileScope.sourceKey()] = old.copy(
            shelfKey = shelfKey,
            itemId = itemId,
            windowStart = windowStart.coerceAtLeast(0)
        )
    }

    fun saveScroll(scrollY: Int) {
        val old = current()
        states[ProfileScope.sourceKey()] = old.copy(scrollY = scrollY.coerceAtLeast(0))
    }

    fun hasSavedFocus(): Boolean = current().shelfKey.isNotBlank() && current().itemId.isNotBlank()

    fun clear() { states.remove(ProfileScope.sourceKey()) }
}
