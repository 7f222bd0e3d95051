/*
 * Undoes a channel's focus-requester registration when its effect leaves composition.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

import com.branetia.player.ui.data.MediaContent

internal class ChannelRegistrationDisposable(
    private val registeredChannelMap: MutableMap<String, FocusRequester>,
    private val item: MediaContent,
    private val channelRequester: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: if another requester has since taken this id, that entry is left in
        // place.
        if (registeredChannelMap[item.id] === channelRequester) registeredChannelMap.remove(item.id)
    }
}
