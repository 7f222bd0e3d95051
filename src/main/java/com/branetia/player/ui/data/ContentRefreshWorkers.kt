package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.network.DeviceActivationStatus
import com.branetia.player.ui.util.deviceIdentity

/**
 * Returns the stored source with the newest refresh policy, or null when the device is not activated
 * or has no configured source. Falls back to the cached policy when the device status is not activated.
 */
internal suspend fun Context.latestRefreshPolicy(): Pair<SourceConfig, ContentRefreshConfig>? {
    if (!ActivationStore.isActivated(this)) return null
    val stored = ActivationStore.source(this)
    if (!stored.isConfigured) return null
    SourceSession.initialize(stored)
    val cached = RemoteConfigStore.load(this)
    val identity = deviceIdentity(this)
    return when (val status = GoldApiClient.deviceStatus(identity.deviceId, identity.key)) {
        is DeviceActivationStatus.Activated -> {
            // The new policy is saved whichever source the server reports; copy keeps the other
            // cached settings.
            RemoteConfigStore.save(this, cached.copy(contentRefresh = status.refreshPolicy))
            // Only take the expiry over when the remote source is the one stored locally.
            if (stableSourceFingerprint(status.source) == stableSourceFingerprint(stored)) {
                status.source.expiresAtEpochSeconds?.let { ActivationStore.saveExpiry(this, it) }
            }
            stored to status.refreshPolicy
        }

        else -> stored to cached.contentRefresh
    }
}

/**
 * Syncs the given scope of [source]; succeeds only if the sync worked and the session still uses the same source.
 */
internal suspend fun Context.runBackgroundScopedRefresh(source: SourceConfig, scope: ContentRefreshScope): Boolean {
    val result = SourceSyncManager.sync(
        context = this,
        source = source,
        force = true,
        publishToMemory = true,
        refreshScope = scope
    )
    // The session may switch to another source while the sync runs; a result for the old source
    // then counts as failed and leaves the sync time and expiry unchanged.
    if (!result.isSuccess || SourceSession.currentFingerprint() != stableSourceFingerprint(source)) return false
    PlaylistUpdateStore.markSuccessfulSync(this, System.currentTimeMillis())
    result.getOrNull()?.expiresAtEpochSeconds?.let { ActivationStore.saveExpiry(this, it) }
    return true
}
