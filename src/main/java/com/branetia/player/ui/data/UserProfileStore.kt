/*
 * Keeps three fixed profiles, p1 to p3, with names and avatars in SharedPreferences. The active id
 * is kept in ProfileScope and saved under one key. Every public method except resetRuntime first
 * calls initialize, which reloads the saved id into ProfileScope. The revision counter is Compose
 * state, bumped on each change so readers recompose.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

object UserProfileStore {
    private const val PREFS = "gold_user_profiles_v1"
    private const val ACTIVE = "active_profile_id"

    @Volatile private var appContext: android.content.Context? = null

    internal val VALID_IDS = setOf("p1", "p2", "p3")

    val AVATARS = listOf("👴", "👨", "👩", "👵", "👦", "👧", "🧒", "🙂")

    /**
     * Reading revision inside composition subscribes to this state, so each increment triggers
     * recomposition.
     */
    private val revisionState = mutableIntStateOf(0)
    val revision: Int get() = revisionState.intValue

    fun initialize(context: android.content.Context) {
        if (appContext == null) appContext = context.applicationContext
        // A missing id, or one outside VALID_IDS, becomes p1.
        val id = prefs(context).getString(ACTIVE, "p1")?.takeIf { it in VALID_IDS } ?: "p1"
        ProfileScope.set(id)
    }

    fun all(context: android.content.Context): List<GoldUserProfile> {
        initialize(context)
        val p = prefs(context)
        // Slot n maps to id "pn"; a missing or blank name becomes the slot number, so p2 shows
        // "2".
        return (1..3).map { slot ->
            val id = "p$slot"
            GoldUserProfile(
                id = id,
                slot = slot,
                name = p.getString("${id}_name", "$slot").orEmpty().ifBlank { "$slot" },
                avatar = p.getString("${id}_avatar", defaultAvatar(slot)).orEmpty().ifBlank { defaultAvatar(slot) }
            )
        }
    }

    fun activeId(context: android.content.Context): String {
        initialize(context)
        return ProfileScope.current()
    }

    fun active(context: android.content.Context): GoldUserProfile {
        // If no profile matches the active id, the first slot, p1, is returned.
        return all(context).firstOrNull { it.id == activeId(context) } ?: all(context).first()
    }

    fun select(context: android.content.Context, profileId: String): Boolean {
        initialize(context)
        // An unknown id such as "p9" selects p1 instead of failing.
        val safeId = if (profileId in VALID_IDS) profileId else "p1"
        val changed = ProfileScope.current() != safeId
        ProfileScope.set(safeId)
        // The id is saved even when unchanged, but revision moves only on a real change.
        prefs(context).edit().putString(ACTIVE, safeId).apply()
        if (changed) revisionState.intValue++
        return changed
    }

    fun resetRuntime() {
        ProfileScope.set("p1")
        revisionState.intValue++
    }

    fun update(context: android.content.Context, profileId: String, name: String, avatar: String) {
        if (profileId !in VALID_IDS) return
        initialize(context)
        // The slot comes from the id digits, so "p3" gives 3.
        val slot = profileId.removePrefix("p").toIntOrNull()?.coerceIn(1, 3) ?: 1
        // Names are trimmed and cut to 24 characters, and a blank name for p3 becomes "3".
        val safeName = name.trim().take(24).ifBlank { "$slot" }
        // Only avatars in AVATARS are accepted; any other falls back to the slot default.
        val safeAvatar = avatar.takeIf { it in AVATARS } ?: defaultAvatar(slot)
        prefs(context).edit()
            .putString("${profileId}_name", safeName)
            .putString("${profileId}_avatar", safeAvatar)
            .apply()
        revisionState.intValue++
    }

    private fun prefs(context: android.content.Context) = context.applicationContext.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    private fun defaultAvatar(slot: Int) = when (slot) {
        1 -> "👨"
        2 -> "👩"
        else -> "🧒"
    }
}
