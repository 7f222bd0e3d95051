/*
 * Process-wide disk cache for media: one SimpleCache in the app cache directory, capped by
 * least-recently-used eviction and created on first use. prewarm forces that creation early.
 * dataSourceFactory wraps the default upstream source so that reads go through this cache.
 */
package com.branetia.player.ui.player

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import java.io.File

@OptIn(UnstableApi::class)
object SmartVodCache {
    /**
     * 384 * 1024 * 1024 = 402,653,184 bytes; the evictor drops least-recently-used content beyond
     * this size.
     */
    private const val CACHE_BYTES = 384L * 1024 * 1024
    // Volatile + double-checked init: SimpleCache must be a lazily created
    // singleton (two instances on one dir would throw).
    @Volatile private var cache: SimpleCache? = null

    private fun getCache(context: Context): SimpleCache {
        // This fast path takes no lock, and the volatile read sees a cache published by another
        // thread.
        cache?.let { return it }
        return synchronized(this) {
            // The second check under the lock means two threads racing past the fast path still
            // build only one instance.
            cache ?: run {
                // The application context is used so that the singleton cache never keeps an
                // activity reachable.
                val appContext = context.applicationContext
                val evictor = LeastRecentlyUsedCacheEvictor(CACHE_BYTES)
                val dbProvider = StandaloneDatabaseProvider(appContext)
                SimpleCache(File(appContext.cacheDir, "vod_media_cache"), evictor, dbProvider)
                    .also { cache = it }
            }
        }
    }

    fun prewarm(context: Context) {
        getCache(context.applicationContext)
    }

    fun dataSourceFactory(context: Context): DataSource.Factory {
        val appContext = context.applicationContext
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache-related error makes the source bypass the cache
        // and read from upstream instead of failing playback.
        return CacheDataSource.Factory()
            .setCache(getCache(appContext))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appContext))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
