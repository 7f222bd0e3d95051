package com.branetia.player.ui.screens

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

class RemoteImageView(context: Context) : ImageView(context) {
    override fun onDetachedFromWindow() {
        // Cancels any pending load on detach; failures are swallowed so super always runs.
        runCatching { Glide.with(this).clear(this) }
        // RemoteImage's request key goes with the cleared request, so the update on reattach
        // loads the image again.
        tag = null
        super.onDetachedFromWindow()
    }
}
