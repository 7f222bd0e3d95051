/*
 * Runs as a DisposableEffect body and maps a media item id to its cell's focus requester while the
 * effect is active. On dispose it removes the entry only if the entry is still this requester.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import com.branetia.player.ui.data.MediaContent

internal class ItemFocusRegistration(
    private val registeredItemMap: MutableMap<String, FocusRequester>,
    private val item: MediaContent,
    private val itemRequester: FocusRequester
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // A later registration for the same id overwrites this entry, which is what the identity
        // check in onDispose relies on.
        registeredItemMap[item.id] = itemRequester
        return scope.onDispose {
            // Only unregister if no newer requester has replaced this one
            if (registeredItemMap[item.id] === itemRequester) {
                registeredItemMap.remove(item.id)
            }
        }
    }
}
