package com.branetia.player.ui.data

class SourceSyncManager {
    /**
     * Expiry stays null and fromCache false unless the caller sets them.
     */
    data class SyncSummary(
        val categories: Int,
        val items: Int,
        val live: Int,
        val movies: Int,
        val series: Int,
        val expiresAtEpochSeconds: Long? = null,
        val fromCache: Boolean = false,
    )

}
