/*
 * Turns a source's subscription expiry into a SubscriptionStatus with whole days remaining.
 * resolve runs on the IO dispatcher and first uses a positive expiry set on the SourceConfig.
 * Otherwise it picks by source type: Xtream sources query the player API, M3U sources read an
 * expiry query parameter, and NONE yields an unknown expiry. Every path goes through fromExpiry,
 * which measures against the current clock. Network, JSON and URI failures become null, so they
 * show as an unknown expiry, not an error.
 */
package com.branetia.player.ui.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SubscriptionStatusResolver {
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /** Builds a status from an expiry time in epoch seconds, relative to now. */
    fun fromExpiry(expiresAtEpochSeconds: Long?, source: String = "source"): SubscriptionStatus {
        // A null or non-positive expiry counts as unknown, and expired stays false, so an unknown
        // expiry never appears expired.
        if (expiresAtEpochSeconds == null || expiresAtEpochSeconds <= 0L) {
            return SubscriptionStatus(
                expiresAtEpochSeconds = null,
                daysRemaining = null,
                expired = false,
                source = source
            )
        }
        val millis = expiresAtEpochSeconds * 1000L
        val diff = millis - System.currentTimeMillis()
        val expired = diff <= 0L
        // Partial days round up. For example, 36 hours left gives 1.5, which ceil turns into 2
        // days.
        val days = if (expired) 0 else Math.ceil(diff.toDouble() / DAY_MS.toDouble()).toInt().coerceAtLeast(1)
        return SubscriptionStatus(expiresAtEpochSeconds, days, expired, source)
    }

    suspend fun resolve(source: SourceConfig): SubscriptionStatus = withContext(Dispatchers.IO) {
        // An explicit positive expiry in the config wins over any network lookup and is tagged
        // "control".
        source.expiresAtEpochSeconds?.takeIf { it > 0L }?.let {
            return@withContext fromExpiry(it, "control")
        }
        when (source.type) {
            SourceType.XTREAM -> fromExpiry(
                fetchXtreamExpiry(source.baseUrl, source.username, source.password),
                "xtream"
            )
            SourceType.M3U -> fromExpiry(parseExplicitExpiry(source.m3uUrl), "")
            SourceType.NONE -> fromExpiry(null, "none")
        }
    }

    /** The Xtream player API exposes user_info.exp_date as a string Unix timestamp. */
    internal fun fetchXtreamExpiry(baseUrl: String, username: String, password: String): Long? {
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return null
        return runCatching {
            val api = XtreamCredentials(baseUrl, username, password).playerApi()
            val connection = URL(api).openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 7_000
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "BraneTia/1.2.0-beta18.2.36-remote-maintenance-rc")
            connection.setRequestProperty("Connection", "close")
            try {
                // runCatching is inline, so this return exits fetchXtreamExpiry with null, and the
                // finally block still disconnects.
                if (connection.responseCode !in 200..299) return null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                // If user_info or exp_date is missing or not numeric, the result is null.
                val exp = root.optJSONObject("user_info")?.optString("exp_date")?.trim().orEmpty()
                exp.toLongOrNull()?.takeIf { it > 0L }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** Explicit query expiry keys only; no directory-name or date heuristics. */
    internal fun parseExplicitExpiry(m3uUrl: String): Long? = runCatching {
        val uri = URI(m3uUrl.trim())
        val query = uri.rawQuery.orEmpty()
        val allowed = setOf("exp", "expires", "expiry", "expires_at", "exp_date")
        // For "?a=1&Expires=1800000000", the key is decoded and lowercased to "expires", which is
        // allowed, so the result is 1800000000. The first allowed key wins, and pairs without '='
        // are skipped.
        query.split('&').asSequence().mapNotNull { pair ->
            val bits = pair.split('=', limit = 2)
            if (bits.size != 2) null else {
                val key = URLDecoder.decode(bits[0], "UTF-8").trim().lowercase(Locale.ROOT)
                val value = URLDecoder.decode(bits[1], "UTF-8").trim()
                key to value
            }
        }.firstOrNull { it.first in allowed }?.second?.toLongOrNull()?.takeIf { it > 0L }
    }.getOrNull()

    fun preview(): SubscriptionStatus {
        // Six days ahead of now, so fromExpiry rounds the slightly shorter remaining time up to 6
        // days.
        val in6d = (System.currentTimeMillis() + 6L * DAY_MS) / 1000L
        return fromExpiry(in6d, "preview")
    }
}
