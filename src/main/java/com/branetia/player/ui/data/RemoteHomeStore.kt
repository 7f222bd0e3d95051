/*
 * Persists the home screen's announcements and matches as one JSON string in a private preferences
 * file and rebuilds both lists from it. save writes a root object with "announcements" and
 * "matches" arrays. load parses that string and passes each array to a private converter that
 * skips unusable entries and fills in defaults. The keys written in save must match the keys those
 * converters read. A failed save keeps the previous payload, and a failed load returns two empty
 * lists.
 */
package com.branetia.player.ui.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RemoteHomeStore {

    private const val PREFS = "gold_remote_home_v1"
    private const val KEY_PAYLOAD = "payload"

    fun save(
        context: Context,
        announcements: List<Announcement>,
        matches: List<MatchItem>,
    ) {
        // Any exception during serialization or the preference write is swallowed, so the caller
        // gets no signal that the save failed.
        runCatching {
            val root = JSONObject()

            val announcementArray = JSONArray()
            announcements.forEach { item ->
                announcementArray.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("title", item.title)
                        put("message", item.message)
                        put("tone", item.tone.name)
                        put("show_on_home", item.showOnHome)
                    },
                )
            }
            root.put("announcements", announcementArray)

            val matchArray = JSONArray()
            matches.forEach { item ->
                matchArray.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("sport", item.sport)
                        put("competition", item.competition)
                        // Null optional fields are left out, so the key is missing on load, reads
                        // back as a blank string, and takeIf turns it back into null.
                        item.leagueId?.let { put("league_id", it) }
                        put("home", item.home)
                        put("away", item.away)
                        put("start_epoch_ms", item.startEpochMs)
                        put("status", item.status)
                        item.score?.let { put("score", it) }
                        item.homeLogoUrl?.let { put("home_logo", it) }
                        item.awayLogoUrl?.let { put("away_logo", it) }
                        item.competitionLogoUrl?.let { put("competition_logo", it) }
                        put("home_visible", item.homeVisible)
                    },
                )
            }
            root.put("matches", matchArray)

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PAYLOAD, root.toString())
                .apply()
        }
    }

    fun load(context: Context): Pair<List<Announcement>, List<MatchItem>> {
        // runCatching is inline, so the return for an empty payload below exits load directly.
        return runCatching {
            val payload = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PAYLOAD, null)
                .orEmpty()
            if (payload.isBlank()) {
                return Pair(emptyList(), emptyList())
            }

            val root = JSONObject(payload)
            // optJSONArray gives null for a missing or non-array key, which the nullable-receiver
            // converters turn into an empty list.
            val announcements = root.optJSONArray("announcements").toAnnouncements()
            val matches = root.optJSONArray("matches").toMatches()
            Pair(announcements, matches)
        }.getOrDefault(Pair(emptyList(), emptyList()))
    }

    private fun JSONArray?.toAnnouncements(): List<Announcement> {
        if (this == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until length()) {
                // Entries that are not JSON objects are skipped, but their positions still count
                // toward the index used for fallback ids.
                val item = optJSONObject(index) ?: continue
                val message = item.optString("message")
                // An announcement without a message is dropped. A blank id becomes positional, so
                // an entry at index 2 gets "cached-announcement-2". An unknown tone name falls
                // back to INFO.
                if (message.isBlank()) {
                    continue
                }
                add(
                    Announcement(
                        id = item.optString("id").ifBlank { "cached-announcement-$index" },
                        title = item.optString("title"),
                        message = message,
                        tone = runCatching { BannerTone.valueOf(item.optString("tone")) }
                            .getOrDefault(BannerTone.INFO),
                        showOnHome = item.optBoolean("show_on_home", true),
                    ),
                )
            }
        }
    }

    private fun JSONArray?.toMatches(): List<MatchItem> {
        if (this == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val home = item.optString("home")
                val away = item.optString("away")
                // A match needs both team names to be kept.
                if (home.isBlank() || away.isBlank()) {
                    continue
                }
                // Blank fields get defaults: "Football", "Match" and "UPCOMING". A missing start
                // time becomes the clock time at load, not at save.
                add(
                    MatchItem(
                        id = item.optString("id").ifBlank { "cached-match-$index" },
                        sport = item.optString("sport").ifBlank { "Football" },
                        competition = item.optString("competition").ifBlank { "Match" },
                        leagueId = item.optString("league_id").takeIf { it.isNotBlank() },
                        home = home,
                        away = away,
                        startEpochMs = item.optLong("start_epoch_ms", System.currentTimeMillis()),
                        status = item.optString("status").ifBlank { "UPCOMING" },
                        score = item.optString("score").takeIf { it.isNotBlank() },
                        homeLogoUrl = item.optString("home_logo").takeIf { it.isNotBlank() },
                        awayLogoUrl = item.optString("away_logo").takeIf { it.isNotBlank() },
                        competitionLogoUrl = item.optString("competition_logo").takeIf { it.isNotBlank() },
                        homeVisible = if (item.has("home_visible")) {
                            // A key that exists but holds a non-boolean also falls back to true.
                            item.optBoolean("home_visible", true)
                        } else {
                            true
                        },
                    ),
                )
            }
        }
    }
}
