package com.branetia.player.ui.data

import android.content.Context

internal class SourceSyncManagerRefreshExternalMetadataNeedsArtworkRepair1(
    private val context: Context,
    private val mediaId: String,
    private val languageCode: String,
) {
    fun execute(): Boolean {
        // The answer is keyed by both the media id and the language code.
        return ContentRepository.externalMovieArtworkNeedsRepair(context, mediaId, languageCode)
    }
}
