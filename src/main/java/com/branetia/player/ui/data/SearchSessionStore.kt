/*
 * Keeps the last search query and the media id opened from it in memory, one entry per
 * ProfileScope source key. This lets a search screen restore its text and return to that item
 * after navigating back.
 */
package com.branetia.player.ui.data

import java.util.concurrent.ConcurrentHashMap

object SearchSessionStore {
    private data class State(
        val query: String = "",
        val returnMediaId: String = ""
    )

    private val states = ConcurrentHashMap<String, State>()

    private val key: String
        get() = ProfileScope.sourceKey()

    fun query(): String = states[key]?.query.orEmpty()

    fun returnMediaId(): String = states[key]?.returnMediaId.orEmpty()

    fun updateQuery(value: String) {
        val current = states[key] ?: State()
        // An unchanged query keeps the stored returnMediaId, while any different query starts a
        // fresh State and drops it.
        states[key] = if (current.query == value) {
            current
        } else {
            State(query = value)
        }
    }

    fun rememberOpened(query: String, mediaId: String) {
        states[key] = State(
            query = query,
            returnMediaId = mediaId
        )
    }

    fun consumeReturnTarget() {
        // The key is read once so that the lookup and the write both target the same entry, even
        // if the source key changes in between.
        val activeKey = key
        val current = states[activeKey] ?: return
        states[activeKey] = current.copy(returnMediaId = "")
    }

    fun clear() {
        states.remove(key)
    }
}
