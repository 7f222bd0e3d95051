/*
 * Keeps one Long generation counter in its own private preferences file, read as 0 until a value
 * is saved or after clear.
 */
package com.branetia.player.ui.data

import android.content.Context

object RemoteMessagePollStore {

    private const val PREFS = "gold_remote_message_poll_v1"
    private const val KEY_GENERATION = "generation"

    fun generation(context: Context): Long {
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_GENERATION, 0L)
    }

    fun saveGeneration(
        context: Context,
        generation: Long,
    ) {
        // Negative values are ignored, so the stored generation stays unchanged.
        if (generation < 0L) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_GENERATION, generation)
            .apply()
    }

    /**
     * Removes every key in this file, so generation reads 0 afterwards.
     */
    fun clear(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
