package com.branetia.player.ui.screens

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

class RemoteImageView(context: Context) : ImageView(context) {
    override fun onDetachedFromWindow() {
        // Cancels any pending load on detach; failures are swallowed so super always runs.
        runCatching { Glide.with(this).clear(this) }
        super.onDetachedFromWindow()
    }
}
