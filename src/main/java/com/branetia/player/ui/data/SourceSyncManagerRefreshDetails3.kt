package com.branetia.player.ui.data

import android.content.Context

/**
 * Stores the fetched details under the "provider" cache key, apart from external metadata.
 */
internal class SourceSyncManagerRefreshDetails3(
    private val context: Context,
    private val fetched: MediaContent,
) {
    fun execute() {
        ContentRepository.saveMovieMetadataCache(context, fetched, "provider")
    }
}
