/*
 * Turns a distribution channel and manifest into an action string; direct APK needs a non-blank
 * apkUrl.
 */
package com.branetia.player.ui.data

object UpdatePlan {
    fun actionFor(channel: DistributionChannel, manifest: UpdateManifest): String = when (channel) {
        DistributionChannel.GOOGLE_PLAY -> "PLAY_IN_APP_UPDATE"
        DistributionChannel.DIRECT_APK -> if (manifest.apkUrl.isNullOrBlank()) "NO_ACTION" else "DOWNLOAD_SIGNED_APK"
    }
}
