/*
 * Runs on-device maintenance at three strengths and records which maintenance generation was last
 * handled. speedYourTv only trims in-memory content and image caches on the main thread.
 * clearTransientCaches deletes the Glide disk cache and two metadata folders on the IO dispatcher,
 * then clears memory again. fullLocalReset builds on clearTransientCaches, then empties the listed
 * preference files, the offline download folder and the in-process copies of the stores. The
 * generation value lives in its own preference file, which fullLocalReset does not clear.
 */
package com.branetia.player.ui.data

import android.content.ComponentCallbacks2
import android.content.Context
import com.bumptech.glide.Glide
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** On-device maintenance, deduped by generation. */
object DeviceMaintenanceStore {
    private const val PREFS = "gold_device_maintenance_v1"
    private const val KEY_GENERATION = "last_generation"

    /**
     * Reads 0 when no generation has been stored, a value markHandled never writes.
     */
    fun lastHandledGeneration(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_GENERATION, 0L)

    fun markHandled(context: Context, generation: Long) {
        // Zero and negative generations are dropped, while any positive value overwrites the
        // stored one, even a smaller one.
        if (generation <= 0L) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_GENERATION, generation).apply()
    }

    /** RAM-only cleanup — never wipes playlists, login, or profiles. */
    suspend fun speedYourTv(context: Context) {
        val app = context.applicationContext
        // Glide's memory clearing must run on the main thread, and immediate skips a redispatch
        // when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            // Each step is wrapped on its own, so one failure does not skip the rest.
            runCatching { ContentRepository.trimTransientMemory() }
            runCatching { Glide.get(app).trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }
            runCatching { Glide.get(app).clearMemory() }
        }
    }

    /** Disk image cache + optional metadata dirs — no login. */
    suspend fun clearTransientCaches(context: Context) {
        val app = context.applicationContext
        withContext(Dispatchers.IO) {
            // Glide's disk cache clear must run off the main thread, hence the IO block.
            runCatching { Glide.get(app).clearDiskCache() }
            runCatching { File(app.filesDir, "gold_series_episodes").deleteRecursively() }
            runCatching { File(app.filesDir, "gold_movie_metadata").deleteRecursively() }
        }
        withContext(Dispatchers.Main.immediate) {
            runCatching { Glide.get(app).clearMemory() }
        }
    }

    /** Wipes this install's local library and session. */
    suspend fun fullLocalReset(context: Context) {
        val app = context.applicationContext
        ContentRepository.clearCacheAsync(app)
        clearTransientCaches(app)
        val prefsToClear = listOf(
            "gold_activation",
            "gold_playlist_profiles_v1",
            "gold_remote_home_v1",
            "gold_remote_config_v1",
            "gold_remote_message_poll_v1",
            "gold_message_inbox_v1",
            "gold_favorites_v1",
            "gold_recent_channels_v1",
            "gold_hidden_categories_v1",
            "gold_manual_order_v1",
            "gold_manual_category_order_v2",
            "gold_user_profiles_v1",
            "gold_cloud_resume_v1",
            "gold_playback_progress_v2",
            "gold_playlist_updates",
            "gold_sports_feed_clean_v2",
            "gold_movie_catalog_prep_v1",
            "gold_playback_reports_v1",
            "gold_app_settings_v1",
            "gold_subtitle_settings",
            "gold_offline_downloads_v1",
            "gold_cache_migration",
            "gold_cache_crypto_v1",
        )
        prefsToClear.forEach { name ->
            runCatching {
                // commit writes synchronously, so each file is empty on disk before the reset
                // moves on.
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }
        // The download manager's jobs stop and its loaded records, which would be written back, go
        // before the files do.
        OfflineDownloadManager.resetRuntime()
        withContext(Dispatchers.IO) {
            runCatching { File(app.filesDir, "offline_downloads").deleteRecursively() }
        }
        ActivationStore.clear(app)
        PlaylistProfilesStore.clear(app)
        MessageInboxStore.clear()
        UserProfileStore.resetRuntime()
        // The process-wide stores keep their loaded copies, which their next change would write
        // back, so they are emptied too.
        FavoritesStore.resetRuntime()
        RecentChannelsStore.resetRuntime()
        HiddenCategoriesStore.resetRuntime()
        ManualOrderStore.resetRuntime()
        PlaybackProgressStore.resetRuntime()
        SourceSession.deactivate()
    }
}
