/*
 * Shows a remote image in a Compose box, drawn over a single placeholder letter. The URL is
 * trimmed, the request size comes from GoldArtworkSizing, and the URL, size and content scale are
 * joined into a string key. The update block of the hosted RemoteImageView starts a Glide load
 * only when that key differs from the view's tag. RemoteImageView clears its tag on detach, so a
 * reattached view loads again.
 */
package com.branetia.player.ui.screens

import android.graphics.Color
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.branetia.player.ui.theme.GoldSurface2
import com.branetia.player.ui.theme.GoldYellow

@Composable
fun RemoteImage(
    url: String?,
    placeholder: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    targetLongEdge: Int = 640,
    cacheClass: ArtworkCacheClass = ArtworkCacheClass.POSTER,
) {
    // A null, empty or whitespace-only URL becomes null, so no view is created and only the
    // placeholder letter shows.
    val normalizedUrl = remember(url) {
        url?.trim()?.takeIf { it.isNotEmpty() }
    }
    val (requestWidth, requestHeight) = remember(cacheClass, targetLongEdge) {
        GoldArtworkSizing.targetSize(cacheClass, targetLongEdge)
    }
    // Changing the URL, the request size or the scale changes this key, and the update block then
    // starts a fresh load.
    val requestKey = remember(normalizedUrl, requestWidth, requestHeight, contentScale) {
        "${normalizedUrl.orEmpty()}#$requestWidth:$requestHeight:$contentScale"
    }
    val scaleType = remember(contentScale) { contentScale.toScaleType() }

    Box(
        modifier = modifier.background(GoldSurface2),
        contentAlignment = Alignment.Center
    ) {
        // The uppercased first character stays visible behind the image while it loads; an empty
        // placeholder gives empty text.
        Text(
            placeholder.take(1).uppercase(),
            color = GoldYellow
        )

        normalizedUrl?.let { resolvedUrl ->
            AndroidView(
                factory = { context ->
                    RemoteImageView(context).apply {
                        this.scaleType = scaleType
                        setBackgroundColor(Color.TRANSPARENT)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { imageView ->
                    imageView.scaleType = scaleType
                    // The tag holds the last request, so an unchanged request is not reloaded.
                    if (imageView.tag != requestKey) {
                        imageView.tag = requestKey
                        // Dropping the old drawable keeps the previous image from showing while
                        // the new request loads.
                        imageView.setImageDrawable(null)
                        Glide.with(imageView)
                            .load(resolvedUrl)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .override(requestWidth, requestHeight)
                            .into(imageView)
                    }
                }
            )
        }
    }
}

/**
 * Any ContentScale not listed, such as Crop, falls back to CENTER_CROP.
 */
private fun ContentScale.toScaleType(): ImageView.ScaleType =
    when (this) {
        ContentScale.Fit -> ImageView.ScaleType.FIT_CENTER
        ContentScale.Inside -> ImageView.ScaleType.CENTER_INSIDE
        ContentScale.FillBounds -> ImageView.ScaleType.FIT_XY
        else -> ImageView.ScaleType.CENTER_CROP
    }
