/*
 * Lists two distribution routes: Google Play or a directly installed APK.
 */
package com.branetia.player.ui.data

enum class DistributionChannel {
    GOOGLE_PLAY,
    DIRECT_APK
}
