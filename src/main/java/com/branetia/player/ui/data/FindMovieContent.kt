package com.branetia.player.ui.data

/**
 * Returns null when the repository holds no item with this id.
 */
internal fun findMovieContent(
    mediaId: String
): MediaContent? {
    return ContentRepository.find(mediaId)
}
