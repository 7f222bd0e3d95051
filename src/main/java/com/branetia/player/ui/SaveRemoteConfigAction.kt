package com.branetia.player.ui

import android.content.Context

import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteUiConfig

/**
 * Persists the updated config; suspends until RemoteConfigStore.save returns.
 */
class SaveRemoteConfigAction(
    private val context: Context,
    private val updated: RemoteUiConfig
) {
    suspend operator fun invoke() {
        RemoteConfigStore.save(context, updated)
    }
}
