/*
 * Reads and writes the user's home theme, language, playback mode and network overlay toggle in
 * one private SharedPreferences file. Enum settings are stored by constant name and read back
 * through valueOf, falling back to a fixed default when the entry is missing or unknown. The
 * language setting also drives isArabicUi, which resolves AUTO from the device locale.
 */
package com.branetia.player.ui.data

import android.content.Context
import android.content.SharedPreferences
import com.branetia.player.ui.HomeTheme
import com.branetia.player.ui.util.AppLanguage
import java.util.Locale

object AppSettingsStore {
    private const val PREF = "gold_app_settings_v1"
    private const val K_THEME = "home_theme"
    private const val K_LANGUAGE = "language"
    private const val K_PLAYBACK = "playback_mode"
    private const val K_NETWORK = "network_overlay"

    /**
     * Looked up on each call instead of cached, so the object keeps no state of its own beyond the
     * named preferences file.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun homeTheme(context: Context): HomeTheme {
        // A missing key yields the default name; a stored name with no matching constant makes
        // valueOf throw, which runCatching turns into GOLD_MIX.
        return runCatching {
            val raw = prefs(context).getString(K_THEME, HomeTheme.GOLD_MIX.name).orEmpty()
            HomeTheme.valueOf(raw)
        }.getOrDefault(HomeTheme.GOLD_MIX)
    }

    fun language(context: Context): AppLanguage {
        return runCatching {
            val raw = prefs(context).getString(K_LANGUAGE, AppLanguage.AUTO.name).orEmpty()
            AppLanguage.valueOf(raw)
        }.getOrDefault(AppLanguage.AUTO)
    }

    fun playbackMode(context: Context): PlaybackMode {
        return runCatching {
            val raw = prefs(context).getString(K_PLAYBACK, PlaybackMode.AUTO.name).orEmpty()
            PlaybackMode.valueOf(raw)
        }.getOrDefault(PlaybackMode.AUTO)
    }

    fun networkOverlay(context: Context): Boolean =
        prefs(context).getBoolean(K_NETWORK, true)


    fun isArabicUi(context: Context): Boolean = when (language(context)) {
        AppLanguage.ARABIC -> true
        AppLanguage.ENGLISH -> false
        // AUTO checks only the default locale's language code, so ar_EG gives true and en_US gives
        // false.
        AppLanguage.AUTO -> Locale.getDefault().language.equals("ar", ignoreCase = true)
    }

    fun setHomeTheme(context: Context, value: HomeTheme) {
        // apply() persists asynchronously, so a read straight after sees the new value in memory
        // while the disk write may still lag.
        prefs(context).edit().putString(K_THEME, value.name).apply()
    }

    fun setLanguage(context: Context, value: AppLanguage) {
        prefs(context).edit().putString(K_LANGUAGE, value.name).apply()
    }

    fun setPlaybackMode(context: Context, value: PlaybackMode) {
        prefs(context).edit().putString(K_PLAYBACK, value.name).apply()
    }

    fun setNetworkOverlay(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(K_NETWORK, value).apply()
    }
}
