/*
 * Decides whether to show an update prompt for an AppUpdateConfig and remembers when the user
 * postponed it. defer records the target version and time, shouldShow compares them to suppress
 * repeat prompts, and clear forgets both.
 */
package com.branetia.player.ui.data

import android.content.Context
import kotlin.ranges.coerceIn

object AppUpdatePromptStore {
    private const val PREFS = "gold_app_update_prompt_v1"
    private const val K_VERSION = "deferred_version_code"
    private const val K_AT = "deferred_at_ms"

    fun shouldShow(context: Context, config: AppUpdateConfig): Boolean {
        if (!config.enabled || config.targetVersionCode <= 0) return false
        if (config.required) return true
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val deferredVersion = prefs.getInt(K_VERSION, -1)
        // A deferral recorded for another version, or none at all (-1), never suppresses the
        // prompt.
        if (deferredVersion != config.targetVersionCode) return true
        val deferredAt = prefs.getLong(K_AT, 0L)
        // remindHours is clamped to 1..168, so 24 gives 86,400,000 ms and 0 acts as one hour.
        val delayMs = config.remindHours.coerceIn(1, 168) * 60L * 60L * 1000L
        return deferredAt <= 0L || System.currentTimeMillis() - deferredAt >= delayMs
    }

    fun defer(context: Context, targetVersionCode: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(K_VERSION, targetVersionCode)
            .putLong(K_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
