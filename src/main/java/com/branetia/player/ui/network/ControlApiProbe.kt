/*
 * Bundles one reachability check's outcome: success flag, latency in milliseconds and a free-text
 * detail.
 */
package com.branetia.player.ui.network

data class ControlApiProbe(
    val reachable: Boolean,
    val latencyMs: Long,
    val detail: String
)
