/*
 * Mirrors each Int emitted by a collected flow into a Compose MutableIntState so the category
 * window start follows the flow.
 */
package com.branetia.player.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryWindowStartCollector<T>(
    private val categoryWindowStartState: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        categoryWindowStartState.intValue = value
    }
}
