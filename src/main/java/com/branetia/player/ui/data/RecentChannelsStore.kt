package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object RecentChannelsStore {
    private const val PREFS = "gold_recent_channels_v1"
    private const val KEY = "ids"
    // Overall cap across all profiles/sources, and the cap per profile + source.
    private const val MAX = 600
    private const val MAX_PER_PROFILE = 40

    @Volatile
    private var appContext: Context? = null
    private val ids = mutableListOf<String>()
    // Bumped on every record/cloud-merge (and profile switch) so readers of [all] re-read —
    // [ids] is a backing list, not observable state.
    var revision by mutableIntStateOf(0)
        private set

    fun initialize(context: Context) {
        // Only the first call loads from prefs, and later calls are ignored.
        if (appContext != null) return
        appContext = context.applicationContext
        val raw = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "").orEmpty()
        var migrated = false
        // An empty stored string splits to a single blank entry, which the filter drops.
        raw.split('|').filter { it.isNotBlank() }.forEach { stored ->
            val scoped = when {
                // Already profile-scoped entries are kept as they are. Source-scoped ones get
                // "p1@@". Bare ids are scoped to the current source under p1.
                ProfileScope.isProfileScoped(stored) -> stored
                SourceScope.isScoped(stored) -> ProfileScope.migrateLegacySourceScoped(stored)
                else -> "${ProfileScope.DEFAULT_ID}@@${SourceScope.scoped(stored)}"
            }
            if (scoped != stored) migrated = true
            ids.add(scoped)
        }
        // The list is rewritten only when at least one entry changed form.
        if (migrated) persist()
    }

    /** Most-recent first, scoped to the current profile + source. */
    @Synchronized
    fun record(id: String) {
        val scoped = ProfileScope.scoped(id)
        // Removing first and then inserting at the front keeps each id once and moves a replay to
        // most-recent.
        ids.remove(scoped)
        ids.add(0, scoped)
        val prefix = ProfileScope.prefix()
        var perProfileCount = 0
        val iterator = ids.listIterator()
        while (iterator.hasNext()) {
            val value = iterator.next()
            // Only entries of the current profile + source are counted, so its newest 40 survive
            // and other scopes are untouched.
            if (value.startsWith(prefix) && ++perProfileCount > MAX_PER_PROFILE) iterator.remove()
        }
        // The global cap trims from the tail, which can drop the oldest entries of any scope.
        while (ids.size > MAX) ids.removeAt(ids.lastIndex)
        persist()
        revision++
        appContext?.let { CloudRecentChannelsStore.onLocalRecentChanged(it) }
    }

    /**
     * Merge the cloud recently-watched list into the local store for the active
     * profile+source. Unions [remoteIds] with what's already here (remote first, deduped,
     * capped), so local plays are kept.
     */
    @Synchronized
    fun mergeFromCloud(remoteIds: List<String>) {
        val prefix = ProfileScope.prefix()
        // all() takes the same monitor, and re-entry from this synchronized method is allowed.
        val localNatural = all() // current scope, newest-first, natural ids (capped)
        // Remote ids come first, and distinct() keeps the first occurrence, so remote order wins
        // on duplicates.
        val merged = (remoteIds + localNatural)
            .distinct()
            .take(MAX_PER_PROFILE)
        // All current-scope entries are replaced by the merged list at the front.
        ids.removeAll { it.startsWith(prefix) }
        ids.addAll(0, merged.map { ProfileScope.scoped(it) })
        while (ids.size > MAX) ids.removeAt(ids.lastIndex)
        persist()
        revision++
    }

    /** Recently watched for the current profile + current source, most-recent first. */
    @Synchronized
    fun all(): List<String> {
        val prefix = ProfileScope.prefix()
        return ids.asSequence()
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
            .take(MAX_PER_PROFILE)
            .toList()
    }

    /** Scope changed (profile and/or source): invalidate any composables that read [all]. */
    fun onProfileChanged() {
        revision++
    }

    /** Drops the in-memory list after a full local reset has emptied the preferences. */
    @Synchronized
    fun resetRuntime() { ids.clear(); revision++ }

    private fun persist() {
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY, ids.joinToString("|"))
            ?.apply()
    }
}
