/*
 * Formats epoch milliseconds as day-and-time or day-and-date text in the device's default locale
 * and time zone. Each call builds a new SimpleDateFormat.
 */
package com.branetia.player.ui.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun formatMatchTime(epochMs: Long): String {
    val sdf = SimpleDateFormat("EEE • h:mm a", Locale.getDefault())
    sdf.timeZone = TimeZone.getDefault()
    return sdf.format(Date(epochMs))
}

fun formatMatchDate(epochMs: Long): String {
    val sdf = SimpleDateFormat("EEE dd/MM/yyyy", Locale.getDefault())
    sdf.timeZone = TimeZone.getDefault()
    return sdf.format(Date(epochMs))
}

fun formatMatchDayHeading(epochMs: Long): String {
    val sdf = SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault())
    sdf.timeZone = TimeZone.getDefault()
    return sdf.format(Date(epochMs))
}

/**
 * Returns the zone ID, such as "Europe/London", the same zone the formatters above use.
 */
fun deviceTimeZoneLabel(): String = TimeZone.getDefault().id
