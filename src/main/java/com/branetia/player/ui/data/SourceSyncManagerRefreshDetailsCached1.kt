package com.branetia.player.ui.data

import android.content.Context

internal class SourceSyncManagerRefreshDetailsCached1(
    private val context: Context,
    private val mediaId: String,
) {
    fun execute(): MediaContent? {
        // Reads the same "provider" entry that SourceSyncManagerRefreshDetails3 writes.
        return ContentRepository.readMovieMetadataCache(context, mediaId, "provider")
    }
}
