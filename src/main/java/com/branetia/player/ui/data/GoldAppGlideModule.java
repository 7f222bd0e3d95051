/*
 * Configures Glide once for the whole app: applyOptions sizes the disk cache in the app's internal
 * cache directory, and registerComponents sends network image fetches through an OkHttp client.
 */
package com.branetia.player.ui.data;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * App-wide Glide setup: disk cache sized from the remote runtime config and
 * an OkHttp client with short timeouts and a fixed User-Agent.
 */
@GlideModule
public final class GoldAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(final @NonNull Context context, final @NonNull GlideBuilder builder) {
        // The size is read when Glide calls applyOptions during its setup.
        final int artworkCacheMb = RemoteConfigStore.INSTANCE.load(context).getRuntime().getArtworkCacheMb();
        // Clamp the configured artwork cache to 64..1024 MB.
        long cacheMb = Math.max(
                64,
                Math.min(1024, artworkCacheMb)
        );
        // Converts megabytes to bytes in long arithmetic; for example, a configured 2000 clamps to
        // 1024, giving 1073741824 bytes, while 0 clamps to 64, giving 67108864.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, cacheMb * 1024L * 1024L));
    }

    @Override
    public void registerComponents(
            final @NonNull Context context,
            final @NonNull Glide glide,
            final @NonNull Registry registry) {
        // Each connect, read and write step gives up after 10 seconds, and failed connections are
        // retried.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> chain.proceed(
                        chain.request()
                                .newBuilder()
                                .header("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
                                .build()
                ))
                .build();

        // Replaces the default URL-to-stream loaders, so every GlideUrl fetch uses this client
        // with its timeouts and User-Agent header.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // All options are configured programmatically; Glide modules are not
        // read from AndroidManifest.xml meta-data.
        return false;
    }
}
