/*
 * DisposableEffect body that records a channel's focus requester under its id and returns the
 * matching cleanup.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

import com.branetia.player.ui.data.MediaContent

internal class RegisterChannelEffect(
    private val registeredChannelMap: MutableMap<String, FocusRequester>,
    private val item: MediaContent,
    private val channelRequester: FocusRequester
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Overwrites any requester already stored for this id, so the latest registration wins
        // until it is disposed.
        registeredChannelMap[item.id] = channelRequester
        // The returned disposable removes the entry only while it still holds this requester.
        return ChannelRegistrationDisposable(registeredChannelMap, item, channelRequester)
    }
}
