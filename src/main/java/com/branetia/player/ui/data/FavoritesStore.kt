/*
 * Keeps favorite ids in memory and mirrors them into shared preferences, storing each one with the
 * profile prefix from ProfileScope.scoped so one set holds every profile's favorites. initialize
 * must run first: it loads the stored set once, rewrites older entries into the prefixed form, and
 * saves back only if that changed anything. toggle, add and remove write the whole set and bump
 * revision, a Compose state counter that readers observe; all() returns just the current profile's
 * ids with the prefix stripped.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object FavoritesStore {
    private const val PREFS = "gold_favorites_v1"
    private const val KEY = "ids"
    @Volatile
    private var appContext: Context? = null
    /**
     * Holds prefixed ids for all profiles at once, so reads must filter by the current prefix.
     */
    private val ids = linkedSetOf<String>()
    /**
     * Only ever incremented; its value means nothing beyond signalling that readers should
     * re-read.
     */
    var revision by mutableIntStateOf(0); private set

    fun initialize(context: Context) {
        // Later calls return here, so only the first call loads and migrates.
        if (appContext != null) return
        appContext = context.applicationContext
        val prefs = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val original = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        // Older ids are moved into the profile-scoped form; unscoped ones go to the first profile.
        val migrated = original.mapTo(linkedSetOf()) { raw ->
            when {
                ProfileScope.isProfileScoped(raw) -> raw
                SourceScope.isScoped(raw) -> ProfileScope.migrateLegacySourceScoped(raw)
                else -> "p1@@${SourceScope.scoped(raw)}"
            }
        }
        ids += migrated
        // Skipping the write when nothing migrated avoids a needless preferences commit on every
        // start.
        if (migrated != original) prefs.edit().putStringSet(KEY, migrated).apply()
    }

    fun contains(id: String): Boolean = ids.contains(ProfileScope.scoped(id))

    fun toggle(id: String): Boolean {
        val scoped = ProfileScope.scoped(id)
        // Returns true when the id was added and false when it was removed.
        val added = if (ids.contains(scoped)) { ids.remove(scoped); false } else { ids.add(scoped); true }
        persist(); revision++
        appContext?.let {
            Toast.makeText(it, if (added) "تمت الإضافة إلى المفضلة • Added to favorites" else "تمت الإزالة من المفضلة • Removed from favorites", Toast.LENGTH_SHORT).show()
        }
        return added
    }

    /**
     * Persists and bumps revision only when the set actually changed, so duplicate adds or absent
     * removes do nothing.
     */
    fun add(id: String) { if (ids.add(ProfileScope.scoped(id))) { persist(); revision++ } }
    fun remove(id: String) { if (ids.remove(ProfileScope.scoped(id))) { persist(); revision++ } }

    fun all(): Set<String> {
        val prefix = ProfileScope.prefix()
        return ids.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
    }
    /**
     * No ids change here; the bump makes all() readers re-filter under the new profile prefix.
     */
    fun onProfileChanged() { revision++ }
    /** Drops the in-memory ids after a full local reset has emptied the preferences. */
    fun resetRuntime() { ids.clear(); revision++ }
    /**
     * Before initialize appContext is null, so changes stay in memory only and are not saved.
     */
    private fun persist() { appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putStringSet(KEY, ids.toSet())?.apply() }
}
