/*
 * Each preparation flag is stored under the schema tag joined with the source fingerprint, so
 * changing SCHEMA makes every source read as unprepared again.
 */
package com.branetia.player.ui.data

import android.content.Context

/**
 * Local marker recording whether a source has already been prepared
 * for the current schema.
 */
object MovieCatalogPreparationStore {
    private const val PREFS = "gold_movie_catalog_prep_v1"
    private const val SCHEMA = "beta17"

    private fun key(source: SourceConfig): String = "${SCHEMA}_${stableSourceFingerprint(source)}"

    fun isPrepared(context: Context, source: SourceConfig): Boolean {
        // A source that is not configured counts as prepared, and markPrepared stores nothing for
        // it.
        if (!source.isConfigured) return true
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key(source), false)
    }

    fun markPrepared(context: Context, source: SourceConfig) {
        if (!source.isConfigured) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key(source), true)
            .apply()
    }
}
