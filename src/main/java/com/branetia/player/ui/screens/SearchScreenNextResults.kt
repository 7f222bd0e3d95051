/*
 * Passes the already-normalized query and the optional prefix candidates unchanged to
 * ContentRepository.searchNormalized and returns its list.
 */
package com.branetia.player.ui.screens

import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.MediaContent

internal suspend fun searchNextResults(normalizedQuery: String, prefixCandidates: List<MediaContent>?): List<MediaContent> =
    ContentRepository.searchNormalized(normalizedQuery, prefixCandidates)
