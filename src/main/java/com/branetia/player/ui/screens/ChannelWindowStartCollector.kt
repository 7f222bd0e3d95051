/*
 * Copies each Int emitted by a collected flow into a Compose MutableIntState, keeping the channel
 * window start current.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelWindowStartCollector<T>(
    private val channelWindowStartState: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        channelWindowStartState.intValue = value
    }
}
