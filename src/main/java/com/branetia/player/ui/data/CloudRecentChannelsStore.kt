/*
 * Keeps the recent-channels list in step with the cloud for the current device identity and
 * profile. Local changes go through onLocalRecentChanged, which debounces them into a single
 * pushNow. restore pulls the remote list and merges it, or uploads the local list when the remote
 * one is empty. restore returns false when no profile is linked, while pushes first try a profile
 * refresh. Only ids that ContentRepository resolves as CHANNEL are sent or merged, with at most 40
 * per list.
 */
package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.CloudRecentChannel
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.deviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * مزامنة أحدث القنوات مع السحابة: يدفع حتى ٤٠ قناة محلية ويستعيد القائمة البعيدة.
 */
internal object CloudRecentChannelsStore {
    private const val SERVICE_GROUP = "goldtv_standard"
    /**
     * Written from any caller thread; volatile makes the latest job visible so the next call
     * cancels it.
     */
    @Volatile
    private var pushJob: Job? = null
    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later pushes can still
     * launch.
     */
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onLocalRecentChanged(context: Context) {
        // Cancelling the pending job coalesces bursts: three changes within 700 ms produce one
        // push.
        pushJob?.cancel()
        val app = context.applicationContext
        pushJob =
            pushScope.launch {
                // The debounce window; a cancel during this delay stops the push.
                delay(700L)
                if (!CloudResumeStore.isLinked(app)) {
                    // Gives up silently when the profile cannot be refreshed.
                    if (!CloudResumeStore.refreshProfile(app)) return@launch
                }
                pushNow(app)
            }
    }

    /**
     * يدمج محلياً أحدث القنوات من السحابة (حتى ٤٠)؛
     * وإن كانت القائمة البعيدة فارغة يدفع القائمة المحلية إلى السحابة.
     */
    suspend fun restore(context: Context): Boolean {
        if (!CloudResumeStore.isLinked(context)) return false
        val identity = context.deviceIdentity()
        val deviceId = identity.deviceId
        val deviceKey = identity.key
        val profileId = ProfileScope.current()
        val remote =
            GoldApiClient.cloudFetchRecentChannels(deviceId, deviceKey, profileId, SERVICE_GROUP)
                ?: return false
        if (remote.isNotEmpty()) {
            // Unknown or non-channel ids are dropped before the 40 cap: 45 rows with 5 unresolved
            // still keep 40.
            val remoteIds = remote.asSequence().mapNotNull { row ->
                val c = ContentRepository.find(row.mediaId) ?: return@mapNotNull null
                if (c.type != ContentType.CHANNEL) return@mapNotNull null
                c.id
            }.distinct().take(40).toList()
            if (remoteIds.isNotEmpty()) RecentChannelsStore.mergeFromCloud(remoteIds)
            // Returns true even when no remote row resolved locally.
            return true
        }
        // When both lists are empty, nothing is sent.
        if (RecentChannelsStore.all().isNotEmpty()) {
            pushNow(context)
        }
        return true
    }

    private suspend fun pushNow(context: Context) {
        if (!CloudResumeStore.isLinked(context)) {
            if (!CloudResumeStore.refreshProfile(context)) return
        }
        val identity = context.deviceIdentity()
        // The cap applies before filtering, so unresolved ids can leave fewer than 40 rows.
        val rows =
            RecentChannelsStore.all()
                .take(40)
                .mapNotNull { id ->
                    ContentRepository.find(id)
                        ?.takeIf { it.type == ContentType.CHANNEL }
                        ?.let { CloudRecentChannel(it.id, it.title) }
                }
        val profileId = ProfileScope.current()
        GoldApiClient.cloudPushRecentChannels(
            identity.deviceId,
            identity.key,
            profileId,
            SERVICE_GROUP,
            rows,
            System.currentTimeMillis(),
        )
    }
}
