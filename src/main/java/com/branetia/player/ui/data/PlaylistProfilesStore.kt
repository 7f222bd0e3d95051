/*
 * Persists up to eight configured playlist sources as a JSON array in private shared preferences,
 * passing each URL and credential through SecureValueStore on save and back on load. A Compose int
 * state, revision, is bumped after save and clear so composables reading it recompose.
 * ensureCurrent builds on load and save to add a source only when no stored profile matches it.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject

object PlaylistProfilesStore {
    private const val PREF = "gold_playlist_profiles_v1"
    private const val KEY = "profiles"
    /**
     * Held in Compose state so reads of revision during composition are observed.
     */
    private val revisionState = mutableIntStateOf(0)

    val revision: Int
        get() = revisionState.intValue

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun save(context: Context, profiles: List<PlaylistProfile>): Result<Unit> = runCatching {
        val arr = JSONArray()
        // Unconfigured profiles are filtered out before the cap of eight, so default names use
        // indexes among the kept profiles.
        profiles.filter { it.source.isConfigured }.take(8).forEachIndexed { index, item ->
            arr.put(
                JSONObject().apply {
                    put("name", item.name.ifBlank { defaultName(index) })
                    put("type", item.source.type.name)
                    // Any failed protect throws through getOrThrow, making save return a failure
                    // without writing.
                    put("m3u", SecureValueStore.protectResult(item.source.m3uUrl).getOrThrow())
                    put("base", SecureValueStore.protectResult(item.source.baseUrl).getOrThrow())
                    put("user", SecureValueStore.protectResult(item.source.username).getOrThrow())
                    put("pass", SecureValueStore.protectResult(item.source.password).getOrThrow())
                    item.source.expiresAtEpochSeconds?.let { put("expiry", it) }
                },
            )
        }
        // commit() is synchronous; check turns a false result into a failure, in which case
        // revision is not bumped.
        check(prefs(context).edit().putString(KEY, arr.toString()).commit())
        revisionState.intValue++
    }

    fun load(context: Context): List<PlaylistProfile> = runCatching {
        val arr = JSONArray(prefs(context).getString(KEY, "[]").orEmpty())
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // An unknown or missing type name falls back to SourceType.NONE.
                val type = runCatching { SourceType.valueOf(o.optString("type")) }.getOrDefault(SourceType.NONE)
                val source = SourceConfig(
                    type = type,
                    m3uUrl = SecureValueStore.revealResult(o.optString("m3u")).getOrDefault(""),
                    baseUrl = SecureValueStore.revealResult(o.optString("base")).getOrDefault(""),
                    username = SecureValueStore.revealResult(o.optString("user")).getOrDefault(""),
                    password = SecureValueStore.revealResult(o.optString("pass")).getOrDefault(""),
                    expiresAtEpochSeconds = o.optLong("expiry", 0L).takeIf { it > 0 },
                )
                // Entries that no longer count as configured are skipped, and a blank name gets
                // the default for the raw array index.
                if (source.isConfigured) {
                    add(PlaylistProfile(o.optString("name").ifBlank { defaultName(i) }, source))
                }
            }
        }
    }.getOrDefault(emptyList())

    fun ensureCurrent(context: Context, source: SourceConfig) {
        if (!source.isConfigured) return
        val current = load(context)
        // Matching ignores name and expiry.
        if (current.any { it.source.sameSourceAs(source) }) return
        // The new profile takes the next default name, so with two stored it becomes "Gold VIP";
        // with eight already stored, take(8) in save drops it.
        save(context, current + PlaylistProfile(defaultName(current.size), source))
    }

    fun clear(context: Context) {
        // Unlike save, clearing uses apply(), so the write is asynchronous.
        prefs(context).edit().clear().apply()
        revisionState.intValue++
    }

    private fun SourceConfig.sameSourceAs(other: SourceConfig): Boolean {
        return type == other.type &&
            m3uUrl == other.m3uUrl &&
            baseUrl == other.baseUrl &&
            username == other.username &&
            password == other.password
    }

    /**
     * Indexes beyond the named ones count from one, so index 3 gives "Gold 4".
     */
    private fun defaultName(index: Int): String = when (index) {
        0 -> "Gold"
        1 -> "Gold Pro"
        2 -> "Gold VIP"
        else -> "Gold ${index + 1}"
    }
}
