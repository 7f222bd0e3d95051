/*
 * One speed test outcome: server, latency and jitter in milliseconds, download Mbps.
 */
package com.branetia.player.ui.screens

internal data class PublicSpeedResult(
    val server: String,
    val latencyMs: Int,
    val jitterMs: Int,
    val downloadMbps: Double,
)
