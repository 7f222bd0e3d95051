/*
 * Exposes PlayerScreen in the screens package by forwarding every argument unchanged to the player
 * package's PlayerScreen.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.Composable
import com.branetia.player.ui.data.PlaybackMode
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.util.AppStrings

@Composable
fun PlayerScreen(
    formFactor: FormFactor,
    strings: AppStrings,
    mediaId: String,
    playbackMode: PlaybackMode,
    showNetworkOverlay: Boolean,
    reportEnabled: Boolean = true,
    channelQueueIds: List<String> = emptyList(),
    onBack: () -> Unit,
) {
    // The full package name is needed because this function has the same name and signature, so an
    // unqualified call would resolve to itself and recurse.
    com.branetia.player.ui.player.PlayerScreen(
        formFactor = formFactor,
        strings = strings,
        mediaId = mediaId,
        playbackMode = playbackMode,
        showNetworkOverlay = showNetworkOverlay,
        reportEnabled = reportEnabled,
        channelQueueIds = channelQueueIds,
        onBack = onBack,
    )
}
