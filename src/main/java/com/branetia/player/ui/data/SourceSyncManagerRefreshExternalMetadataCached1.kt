package com.branetia.player.ui.data

import android.content.Context

internal class SourceSyncManagerRefreshExternalMetadataCached1(
    private val context: Context,
    private val mediaId: String,
    private val languageCode: String,
) {
    fun execute(): MediaContent? {
        // The cache is read only when it is gold-authoritative; otherwise null is returned without
        // reading it.
        return if (ContentRepository.externalMetadataCacheIsGoldAuthoritative(context, mediaId, languageCode)) {
            ContentRepository.readMovieMetadataCache(context, mediaId, "external", languageCode)
        } else null
    }
}
