/*
 * Classifies matches against the device's default time zone: day keys, the next local midnight,
 * and live, upcoming and past-result filters. scheduledDeviceMatches joins the live and upcoming
 * filters, and homeFeaturedMatches narrows to football rows before using it.
 */
package com.branetia.player.ui.data

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The key is the year plus a zero-padded day of year, so day 33 ends in "-033"; it is only
 * compared for equality.
 */
fun deviceDayKey(epochMs: Long): String {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = epochMs
    return "%04d-%03d".format(calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR))
}

/**
 * Adding one day before zeroing the time fields lets Calendar roll over month and year ends.
 */
fun nextDeviceMidnightMs(nowMs: Long = System.currentTimeMillis()): Long {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = nowMs
    calendar.add(Calendar.DAY_OF_MONTH, 1)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

fun isFinishedMatch(status: String): Boolean {
    return status.equals("FT", true) ||
        status.equals("RESULT", true) ||
        status.equals("FINISHED", true)
}

/**
 * LIVE counts only if the start is at most 15 minutes ahead and at most 8 hours past, so stale
 * LIVE rows drop out.
 */
fun isCurrentLiveMatch(match: MatchItem, nowMs: Long = System.currentTimeMillis()): Boolean {
    return match.status.equals("LIVE", true) &&
        match.startEpochMs <= nowMs + 15L * 60L * 1000L &&
        match.startEpochMs >= nowMs - 8L * 60L * 60L * 1000L
}

fun todayDeviceMatches(
    matches: List<MatchItem>,
    nowMs: Long = System.currentTimeMillis(),
): List<MatchItem> {
    val currentDay = deviceDayKey(nowMs)
    // Today's matches of any status are included, plus live matches that started on an earlier
    // day.
    return matches.filter { match ->
        deviceDayKey(match.startEpochMs) == currentDay || isCurrentLiveMatch(match, nowMs)
    }
}

fun upcomingDeviceMatches(
    matches: List<MatchItem>,
    nowMs: Long = System.currentTimeMillis(),
): List<MatchItem> {
    // UPCOMING rows that started up to 60 seconds ago are still kept.
    return matches
        .filter { it.status.equals("UPCOMING", true) && it.startEpochMs >= nowMs - 60_000L }
        .sortedBy { it.startEpochMs }
}

fun previousDeviceResults(
    matches: List<MatchItem>,
    nowMs: Long = System.currentTimeMillis(),
): List<MatchItem> {
    // Finished rows from any day key other than today's are returned newest first.
    val currentDay = deviceDayKey(nowMs)
    return matches
        .filter { match ->
            isFinishedMatch(match.status) && deviceDayKey(match.startEpochMs) != currentDay
        }
        .sortedByDescending { it.startEpochMs }
}

fun scheduledDeviceMatches(
    matches: List<MatchItem>,
    nowMs: Long = System.currentTimeMillis(),
): List<MatchItem> {
    val liveNow = matches
        .filter { isCurrentLiveMatch(it, nowMs) }
        .sortedBy { it.startEpochMs }
    val upcoming = upcomingDeviceMatches(matches, nowMs)
    // distinctBy keeps the first copy of an id, so live entries win over upcoming ones.
    return (liveNow + upcoming).distinctBy { it.id }
}

fun homeFeaturedMatches(
    matches: List<MatchItem>,
    limit: Int = 3,
    nowMs: Long = System.currentTimeMillis(),
): List<MatchItem> {
    if (limit <= 0) return emptyList()
    // The sport matches by substring after trimming and lowercasing, using English words or the
    // two Arabic terms; rows with homeVisible false are excluded.
    val football = matches.filter { match ->
        match.homeVisible && match.sport.trim().lowercase(Locale.ROOT).let { sport ->
            sport.contains("football") || sport.contains("soccer") || sport.contains("كرة") || sport.contains("قدم")
        }
    }
    return scheduledDeviceMatches(football, nowMs).take(limit)
}
