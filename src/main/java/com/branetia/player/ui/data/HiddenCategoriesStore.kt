/*
 * Tracks hidden category ids per content type, stored in preferences under keys built from the
 * type's base key plus ProfileScope.sourceKey(). currentSet loads each scope and type pair into a
 * cache on first use, so a profile or source switch simply reads a different entry and
 * onProfileChanged only bumps revision. setHidden edits the cached set and writes it whole, and
 * resetRuntime clears the cache so the next read reloads from preferences.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object HiddenCategoriesStore {
    private const val PREFS = "gold_hidden_categories_v1"
    private const val LIVE = "hidden_live"
    private const val MOVIES = "hidden_movies"
    private const val SERIES = "hidden_series"
    @Volatile
    private var appContext: Context? = null
    /**
     * Holds the live sets returned by currentSet and changed in place by setHidden.
     */
    private val hidden = mutableMapOf<Pair<String, ContentType>, MutableSet<String>>()
    var revision by mutableIntStateOf(0); private set

    fun initialize(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        // Preloads all three types for the current scope, running any key migration up front.
        ContentType.entries.forEach { currentSet(it) }
    }

    private fun currentSet(type: ContentType): MutableSet<String> {
        val scope = ProfileScope.sourceKey()
        val key = scope to type
        hidden[key]?.let { return it }
        // With no context yet an empty set is cached, and it stays cached for that key until
        // resetRuntime.
        val set = appContext?.let { ctx ->
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val profileKey = key(type)
            val sourceScopedKey = "${legacyKey(type)}_${SourceScope.current()}"
            val legacyGlobalKey = legacyKey(type)
            // Older keys are only carried over into the first profile.
            when {
                // A value under the current key wins; any older keys are left untouched.
                prefs.contains(profileKey) -> prefs.getStringSet(profileKey, emptySet()) ?: emptySet()
                // For MOVIE in p1, a set stored under "hidden_movies_" plus SourceScope.current()
                // is copied to "hidden_movies_" plus sourceKey() and its old key removed.
                ProfileScope.current() == "p1" && prefs.contains(sourceScopedKey) -> (prefs.getStringSet(sourceScopedKey, emptySet()) ?: emptySet()).also {
                    prefs.edit().putStringSet(profileKey, it).remove(sourceScopedKey).apply()
                }
                // The global key is removed once moved, so only the first source scope read in p1
                // inherits it.
                ProfileScope.current() == "p1" && prefs.contains(legacyGlobalKey) -> (prefs.getStringSet(legacyGlobalKey, emptySet()) ?: emptySet()).also {
                    prefs.edit().putStringSet(profileKey, it).remove(legacyGlobalKey).apply()
                }
                else -> emptySet()
            }.toMutableSet()
        } ?: mutableSetOf()
        hidden[key] = set
        return set
    }

    /**
     * Returns a copy, so callers cannot change the cached set.
     */
    fun ids(type: ContentType): Set<String> = currentSet(type).toSet()
    fun isHidden(type: ContentType, categoryId: String): Boolean = currentSet(type).contains(categoryId)

    fun setHidden(type: ContentType, categoryId: String, value: Boolean) {
        val set = currentSet(type)
        // add and remove return false when nothing changed, which skips the write and the revision
        // bump.
        val changed = if (value) set.add(categoryId) else set.remove(categoryId)
        if (!changed) return
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putStringSet(key(type), set.toSet())?.apply()
        revision++
    }

    /**
     * An item with a blank category id is never treated as hidden.
     */
    fun isItemHidden(item: MediaContent): Boolean =
        item.serverCategoryId.isNotBlank() && isHidden(item.type, item.serverCategoryId)

    fun onProfileChanged() { revision++ }
    /** Drops the cached sets after a full local reset has emptied the preferences. */
    fun resetRuntime() { hidden.clear(); revision++ }
    private fun legacyKey(type: ContentType) = when (type) {
        ContentType.CHANNEL -> LIVE
        ContentType.MOVIE -> MOVIES
        ContentType.SERIES -> SERIES
    }
    /**
     * Example: CHANNEL becomes "hidden_live_" followed by the current sourceKey().
     */
    private fun key(type: ContentType) = "${legacyKey(type)}_${ProfileScope.sourceKey()}"
}
