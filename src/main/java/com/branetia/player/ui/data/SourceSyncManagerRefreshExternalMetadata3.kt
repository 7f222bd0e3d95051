package com.branetia.player.ui.data

import android.content.Context

internal class SourceSyncManagerRefreshExternalMetadata3(
    private val context: Context,
    private val goldOnly: MediaContent,
    private val languageCode: String,
) {
    fun execute() {
        // Cached per language under "external", unlike the language-free "provider" entry.
        ContentRepository.saveMovieMetadataCache(context, goldOnly, "external", languageCode)
    }
}
