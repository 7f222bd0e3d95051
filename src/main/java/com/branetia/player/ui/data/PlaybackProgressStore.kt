/*
 * Keeps playback positions per profile in a concurrent in-memory map, and mirrors each entry to
 * private shared preferences as a JSON string. initialize must run first: it sets the context that
 * every preference write needs, loads stored entries and moves legacy keys into profile-scoped
 * form. Before that call, saves and clears change only memory. Reads and writes go through
 * ProfileScope keys, so they hit the active profile. Changes to the map bump revision so Compose
 * readers refresh.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object PlaybackProgressStore {
    private const val PREFS = "gold_playback_progress_v2"

    @Volatile
    private var appContext: Context? = null
    /**
     * Keys are full profile-scoped ids; all() strips the current profile prefix before returning
     * them.
     */
    private val values = ConcurrentHashMap<String, PlaybackSnapshot>()

    /**
     * Carries no data of its own; it is a Compose state that readers observe so they recompute
     * after any change or profile switch.
     */
    var revision by mutableIntStateOf(0)
        private set

    fun initialize(context: Context) {
        // Only the first call loads and migrates; later calls return at once.
        if (appContext != null) return
        appContext = context.applicationContext
        val prefs = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val migratedEditor = prefs.edit()
        var migrated = false

        // Non-string preference values are skipped entirely.
        prefs.all.forEach { (storedKey, value) ->
            val raw = value as? String ?: return@forEach
            // Legacy keys are moved into the first profile's scope.
            val profileKey = when {
                ProfileScope.isProfileScoped(storedKey) -> storedKey
                SourceScope.isScoped(storedKey) -> ProfileScope.migrateLegacySourceScoped(storedKey)
                else -> "p1@@" + SourceScope.scoped(storedKey)
            }
            // Malformed JSON is left out of memory, but the raw string is still migrated below.
            runCatching {
                val json = JSONObject(raw)
                val position = json.optLong("position_ms", 0L)
                val duration = json.optLong("duration_ms", 0L)
                val updatedAt = json.optLong("updated_at_ms", 0L)
                val parentSeriesId = json.optString("parent_series_id").takeIf { it.isNotBlank() }
                // Missing fields read as 0, so an entry without duration_ms is not loaded; this
                // matches the guard in save.
                if (duration > 0 && position >= 0) {
                    values[profileKey] = PlaybackSnapshot(
                        positionMs = position,
                        durationMs = duration,
                        updatedAtMs = updatedAt,
                        parentSeriesId = parentSeriesId
                    )
                }
            }
            // Copies the raw value to the new key and drops the old one in a single editor, which
            // is applied once after the loop.
            if (profileKey != storedKey) {
                migratedEditor.putString(profileKey, raw).remove(storedKey)
                migrated = true
            }
        }

        if (migrated) {
            migratedEditor.apply()
        }
    }

    fun get(mediaId: String): PlaybackSnapshot? =
        values[ProfileScope.scoped(mediaId)]

    fun save(mediaId: String, positionMs: Long, durationMs: Long, parentSeriesId: String? = null) {
        if (durationMs <= 0L || positionMs < 0L) return
        val key = ProfileScope.scoped(mediaId)
        // Clamps the position to the duration: saving 130000 against 120000 stores 120000. A
        // missing parentSeriesId keeps the one already stored.
        val snapshot = PlaybackSnapshot(
            positionMs = positionMs.coerceAtMost(durationMs),
            durationMs = durationMs,
            parentSeriesId = parentSeriesId ?: values[key]?.parentSeriesId
        )
        values[key] = snapshot
        revision += 1
        persistSnapshot(key, snapshot)
    }

    fun saveCloudSnapshot(
        mediaId: String,
        positionMs: Long,
        durationMs: Long,
        updatedAtMs: Long,
        parentSeriesId: String? = null
    ) {
        // A positive timestamp is required because it alone decides whether the cloud copy wins.
        // With local 500 and cloud 400, the cloud copy is ignored.
        if (durationMs <= 0L || positionMs < 0L || updatedAtMs <= 0L) return
        val key = ProfileScope.scoped(mediaId)
        val current = values[key]
        // Never overwrite a snapshot that is at least as recent as the cloud one.
        if (current != null && current.updatedAtMs >= updatedAtMs) return
        val snapshot = PlaybackSnapshot(
            positionMs = positionMs.coerceAtMost(durationMs),
            durationMs = durationMs,
            updatedAtMs = updatedAtMs,
            parentSeriesId = parentSeriesId ?: current?.parentSeriesId
        )
        values[key] = snapshot
        revision += 1
        persistSnapshot(key, snapshot)
    }

    fun clear(mediaId: String) {
        val key = ProfileScope.scoped(mediaId)
        // revision changes only if something was removed, but the preference key is removed either
        // way.
        if (values.remove(key) != null) revision += 1
        appContext
            ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(key)
            ?.apply()
    }

    fun clearSeries(seriesId: String, legacyEpisodeIds: Collection<String> = emptyList()) {
        val seriesKey = ProfileScope.scoped(seriesId)
        val prefix = ProfileScope.prefix()
        // Gathers the series key and this profile's episodes whose parentSeriesId matches. Legacy
        // ids are added explicitly to cover entries saved without a parent.
        val directKeys = values.entries
            .asSequence()
            .filter { (key, value) ->
                key == seriesKey || (key.startsWith(prefix) && value.parentSeriesId == seriesId)
            }
            .map { it.key }
            .toMutableSet()
        legacyEpisodeIds.forEach { directKeys += ProfileScope.scoped(it) }

        var changed = false
        directKeys.forEach { key -> if (values.remove(key) != null) changed = true }
        if (changed) revision += 1

        // Without a context, only memory is cleared.
        val editor = appContext
            ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?: return
        directKeys.forEach(editor::remove)
        editor.remove(seriesKey)
        editor.apply()
    }

    fun all(): Map<String, PlaybackSnapshot> {
        val prefix = ProfileScope.prefix()
        return values.asSequence()
            .filter { (key, _) -> key.startsWith(prefix) }
            .associate { (key, value) -> key.removePrefix(prefix) to value }
    }

    /**
     * A profile switch changes the scope that get and all read, so only the counter needs to move.
     */
    fun onProfileChanged() {
        revision += 1
    }

    /** Drops the in-memory progress after a full local reset has emptied the preferences. */
    fun resetRuntime() {
        values.clear()
        revision += 1
    }

    /**
     * Writes the fields that initialize reads back. parent_series_id is omitted when null and then
     * loads as null, because blank values are filtered.
     */
    private fun persistSnapshot(scopedId: String, snapshot: PlaybackSnapshot) {
        appContext
            ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(
                scopedId,
                JSONObject().apply {
                    put("position_ms", snapshot.positionMs)
                    put("duration_ms", snapshot.durationMs)
                    put("updated_at_ms", snapshot.updatedAtMs)
                    snapshot.parentSeriesId?.let { put("parent_series_id", it) }
                }.toString()
            )
            ?.apply()
    }
}
