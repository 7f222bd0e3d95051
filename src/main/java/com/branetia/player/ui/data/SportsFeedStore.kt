/*
 * Saves the match feed as one JSON array string in private SharedPreferences and rebuilds it on
 * load, filling defaults and dropping unusable rows. mergeWithHistory ties the two together. It
 * loads the cache, keeps finished results from the last 45 days, and overlays the incoming list.
 * It then orders the rows and saves the result, so the next merge sees it as history. Write
 * failures are swallowed, and any read or parse failure yields an empty list.
 */
package com.branetia.player.ui.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SportsFeedStore {
    private const val PREFS = "gold_sports_feed_clean_v2"
    private const val KEY_PAYLOAD = "matches"

    /**
     * Nullable fields are left out rather than written as null, and load maps the resulting blanks
     * back to null; the whole write sits in runCatching, so a failure leaves the previous payload
     * in place.
     */
    fun save(context: Context, matches: List<MatchItem>) {
        runCatching {
            val array = JSONArray()
            matches.forEach { match ->
                array.put(
                    JSONObject().apply {
                        put("id", match.id)
                        put("sport", match.sport)
                        put("competition", match.competition)
                        match.leagueId?.let { put("league_id", it) }
                        put("home", match.home)
                        put("away", match.away)
                        put("start_epoch_ms", match.startEpochMs)
                        put("status", match.status)
                        match.score?.let { put("score", it) }
                        match.homeLogoUrl?.let { put("home_logo", it) }
                        match.awayLogoUrl?.let { put("away_logo", it) }
                        match.competitionLogoUrl?.let { put("competition_logo", it) }
                        put("home_visible", match.homeVisible)
                    }
                )
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PAYLOAD, array.toString())
                .apply()
        }
    }

    /**
     * Case-insensitive check for three terminal statuses; isFinishedMatch in the schedule helpers
     * repeats the same rule, so the two must change together.
     */
    private fun isFinished(status: String): Boolean {
        return status.equals("FT", true) ||
            status.equals("RESULT", true) ||
            status.equals("FINISHED", true)
    }

    /**
     * A missing key or blank payload returns an empty list early, and any exception from parsing
     * falls through getOrDefault to an empty list.
     */
    fun load(context: Context): List<MatchItem> = runCatching {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val payload = prefs.getString(KEY_PAYLOAD, null).orEmpty()
        if (payload.isBlank()) return@runCatching emptyList()

        val array = JSONArray(payload)
        buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, and a row with a blank home or away
                // team is dropped entirely.
                val item = array.optJSONObject(index) ?: continue
                val home = item.optString("home")
                val away = item.optString("away")
                if (home.isBlank() || away.isBlank()) continue

                // Other fields fall back to defaults, so a blank id at index 2 becomes
                // "sports-cache-2". A missing start time becomes the load time, so the row sorts
                // as happening now.
                add(
                    MatchItem(
                        id = item.optString("id").ifBlank { "sports-cache-$index" },
                        sport = item.optString("sport").ifBlank { "Football" },
                        competition = item.optString("competition").ifBlank { "Match" },
                        leagueId = item.optString("league_id").takeIf { it.isNotBlank() },
                        home = home,
                        away = away,
                        startEpochMs = item.optLong("start_epoch_ms", System.currentTimeMillis()),
                        status = item.optString("status").ifBlank { "UPCOMING" },
                        score = item.optString("score").takeIf {
                            // The literal texts "null" and "none" in any case are treated as no
                            // score.
                            it.isNotBlank() &&
                                !it.equals("null", ignoreCase = true) &&
                                !it.equals("none", ignoreCase = true)
                        },
                        homeLogoUrl = item.optString("home_logo").takeIf { it.isNotBlank() },
                        awayLogoUrl = item.optString("away_logo").takeIf { it.isNotBlank() },
                        competitionLogoUrl = item.optString("competition_logo").takeIf { it.isNotBlank() },
                        homeVisible = if (item.has("home_visible")) item.optBoolean("home_visible", true) else true
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    fun mergeWithHistory(
        context: Context,
        incoming: List<MatchItem>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<MatchItem> {
        // 45 days × 86,400,000 ms = 3,888,000,000 ms before nowMs; older cached results are not
        // carried forward.
        val cutoff = nowMs - 45L * 24L * 60L * 60L * 1000L
        val previousFinished = load(context).asSequence().filter { match ->
            isFinished(match.status) && match.startEpochMs >= cutoff
        }.toList()
        // Keyed by id in insertion order, so an incoming row replaces any duplicate id, and cached
        // finished rows only fill ids the source no longer returns.
        val byId = LinkedHashMap<String, MatchItem>()
        incoming.forEach { match -> byId[match.id] = match }
        // Keep previously captured finished results even when the source only returns live/upcoming rows.
        previousFinished.forEach { match -> if (match.id !in byId) byId[match.id] = match }
        val all = byId.values
        val activeOrUpcoming = all
            .filterNot { isFinished(it.status) }
            .sortedBy { it.startEpochMs }
        // Only the 250 newest finished rows survive; with 300 finished, the 50 oldest are dropped
        // and vanish from the store on save.
        val finished = all
            .filter { isFinished(it.status) }
            .sortedByDescending { it.startEpochMs }
            .take(250)
        // Active and upcoming rows come first, earliest first, then finished rows, newest first.
        val merged = activeOrUpcoming + finished
        save(context, merged)
        return merged
    }
}
