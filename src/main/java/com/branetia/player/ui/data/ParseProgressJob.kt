package com.branetia.player.ui.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * Runs alongside a streaming source download while its rows are still being fed in. There is no
 * fixed total to map a real percentage to, so this reports a creeping percentage (55 -> 87)
 * driven by how many rows have been parsed so far. Runs until cancelled.
 */
internal suspend inline fun parseProgressJob(parsedEntries: AtomicInteger, report: suspend (Int, String) -> Unit) {
    // Row-count thresholds and the percentage reported once each is reached.
    val tiers = intArrayOf(500, 2000, 6000, 12000, 20000, 30000, 45000, 60000, 80000, 100000)
    val percents = intArrayOf(58, 61, 66, 71, 76, 80, 83, 85, 86, 87)
    var lastPercent = 55
    delay(900)
    // Never exits on its own, so the caller must cancel it.
    while (true) {
        val n = parsedEntries.get()
        // Start at 55% and climb as rows arrive.
        var pct = 55
        // Thresholds ascend, so the highest one reached wins. For example, 7000 rows gives 66.
        tiers.forEachIndexed { index, threshold ->
            if (n >= threshold) pct = percents[index]
        }
        // Reports only increases, so the percentage never repeats or falls.
        if (pct > lastPercent) {
            lastPercent = pct
            report(pct, "Parsing playlist • $n items")
        }
        delay(900)
    }
}
