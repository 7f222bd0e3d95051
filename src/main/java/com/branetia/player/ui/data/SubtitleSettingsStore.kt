/*
 * Stores subtitle preferences in private SharedPreferences: load reads each field with a default
 * and repairs bad values, and save writes every field in one editor batch. The size is clamped to
 * 18..120 on both paths, and an unknown or missing colour or background name falls back to WHITE
 * or BLACK.
 */
package com.branetia.player.ui.data

import android.content.Context

object SubtitleSettingsStore {
    private const val PREF = "gold_subtitle_settings"
    private const val K_ENABLED = "enabled"
    private const val K_SIZE = "size_sp"
    private const val K_SIZE_V2 = "size_default_81_v2"
    private const val K_SIZE_V3 = "size_default_60_v3"
    private const val K_SIZE_V4 = "size_default_40_v4"
    private const val K_SIZE_USER_SELECTED = "size_user_selected_v5"
    private const val K_COLOR = "color"
    private const val K_BACKGROUND = "background"

    private const val DEFAULT_SIZE = 40
    private const val MIN_SIZE = 18
    private const val MAX_SIZE = 120

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun load(context: Context): SubtitlePreferences {
        val p = prefs(context)

        // A stored size outside the range is clamped on read, so 200 loads as 120 and 10 loads as
        // 18.
        return SubtitlePreferences(
            enabled = p.getBoolean(K_ENABLED, true),
            sizeSp = p.getInt(K_SIZE, DEFAULT_SIZE).coerceIn(MIN_SIZE, MAX_SIZE),
            color = runCatching {
                // valueOf throws on a name that matches no constant, and runCatching turns that
                // into the WHITE default.
                SubtitleColor.valueOf(p.getString(K_COLOR, SubtitleColor.WHITE.name).orEmpty())
            }.getOrDefault(SubtitleColor.WHITE),
            background = runCatching {
                SubtitleBackground.valueOf(p.getString(K_BACKGROUND, SubtitleBackground.BLACK.name).orEmpty())
            }.getOrDefault(SubtitleBackground.BLACK)
        )
    }

    fun save(context: Context, value: SubtitlePreferences) {
        val p = prefs(context)
        // The stored size is read before the edit so the new size can be compared with it.
        val currentSize = p.getInt(K_SIZE, DEFAULT_SIZE)
        // With a stored 40, saving 40 leaves the flag as it was, while saving 200 clamps to 120,
        // which differs, so the flag becomes true.
        val requestedSize = value.sizeSp.coerceIn(MIN_SIZE, MAX_SIZE)
        // Once the user has picked a size, the flag stays set.
        val explicitlyChanged = p.getBoolean(K_SIZE_USER_SELECTED, false) ||
            requestedSize != currentSize

        // All keys go into one editor and are applied asynchronously together.
        p.edit()
            .putBoolean(K_SIZE_USER_SELECTED, explicitlyChanged)
            .putBoolean(K_ENABLED, value.enabled)
            .putInt(K_SIZE, requestedSize)
            .putBoolean(K_SIZE_V2, true)
            .putBoolean(K_SIZE_V3, true)
            .putBoolean(K_SIZE_V4, true)
            .putString(K_COLOR, value.color.name)
            .putString(K_BACKGROUND, value.background.name)
            .apply()
    }
}
