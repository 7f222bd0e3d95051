/*
 * Caches search results by normalized query, and offers the longest cached shorter prefix as a
 * starting point for a longer query. Eviction removes the oldest-inserted key first; re-putting an
 * existing key keeps its place.
 */
package com.branetia.player.ui.screens

class IncrementalSearchCache<T>(
    private val maxEntries: Int = 48,
) {
    private val resultsByQuery = LinkedHashMap<String, List<T>>()

    fun exact(normalizedQuery: String): List<T>? = resultsByQuery[normalizedQuery]

    fun bestPrefix(normalizedQuery: String): List<T>? {
        if (normalizedQuery.isBlank()) return null
        return resultsByQuery.keys
            .filter { it.isNotBlank() && it.length < normalizedQuery.length && normalizedQuery.startsWith(it) }
            .maxByOrNull { it.length }
            ?.let { resultsByQuery[it] }
    }

    fun put(normalizedQuery: String, results: List<T>) {
        if (normalizedQuery.isBlank()) return
        resultsByQuery[normalizedQuery] = results
        while (resultsByQuery.size > maxEntries) {
            val firstKey = resultsByQuery.entries.firstOrNull()?.key ?: break
            resultsByQuery.remove(firstKey)
        }
    }
}
