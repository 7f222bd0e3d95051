package com.branetia.player.ui.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.TimeZone

/**
 * Which content-refresh triggers are on, plus bookkeeping of the last successful refreshes.
 * The extra periodic schedule comes from [ContentRefreshConfig]; these prefs are device-local.
 */
object PlaylistUpdateStore {

    private const val PREF = "gold_playlist_updates"
    private const val K_AUTO_ON_LAUNCH = "auto_update_on_launch"
    private const val K_LAST_SUCCESS_MS = "last_successful_sync_ms"
    /** Last successful refresh fired by the daily 9 PM refresh. */
    private const val K_LAST_DAILY_NINE_PM_SUCCESS_MS = "last_daily_nine_pm_success_ms"
    /** Last successful refresh fired by the extra periodic refresh. */
    private const val K_LAST_EXTRA_SUCCESS_MS = "last_extra_successful_sync_ms"
    private const val K_LAST_REMOTE_COMMAND_GENERATION = "last_remote_refresh_command_generation"
    /** Don't auto-retry on launch within this window (ms). */
    private const val AUTO_LAUNCH_MIN_INTERVAL_MS = 15 * 60 * 1000L

    private val KUWAIT_TZ: TimeZone = TimeZone.getTimeZone("Asia/Kuwait")

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun autoUpdateOnLaunch(context: Context): Boolean =
        prefs(context).getBoolean(K_AUTO_ON_LAUNCH, false)

    fun setAutoUpdateOnLaunch(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(K_AUTO_ON_LAUNCH, enabled).apply()
    }

    /** The 9 PM daily refresh is always on. */
    fun dailyNinePmEnabled(context: Context): Boolean = true

    /** No-op: the 9 PM refresh is always on. */
    fun setDailyNinePmEnabled(context: Context, enabled: Boolean) {
        // intentionally empty
    }

    fun markSuccessfulSync(context: Context, whenMs: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(K_LAST_SUCCESS_MS, whenMs).apply()
    }

    fun lastSuccessfulSyncMs(context: Context): Long =
        prefs(context).getLong(K_LAST_SUCCESS_MS, 0L)

    fun markDailyNinePmRefreshSuccess(context: Context, whenMs: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(K_LAST_DAILY_NINE_PM_SUCCESS_MS, whenMs).apply()
    }

    private fun lastDailyNinePmRefreshSuccessMs(context: Context): Long {
        val p = prefs(context)
        // The first read seeds the daily key from the general last-success time (0 if none), so an
        // install that has synced before isn't due at once. The seed is stored so this runs only
        // once.
        if (!p.contains(K_LAST_DAILY_NINE_PM_SUCCESS_MS)) {
            val migrated = p.getLong(K_LAST_SUCCESS_MS, 0L)
            p.edit().putLong(K_LAST_DAILY_NINE_PM_SUCCESS_MS, migrated).apply()
            return migrated
        }
        return p.getLong(K_LAST_DAILY_NINE_PM_SUCCESS_MS, 0L)
    }

    fun markExtraRefreshSuccess(context: Context, whenMs: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(K_LAST_EXTRA_SUCCESS_MS, whenMs).apply()
    }

    private fun lastExtraRefreshSuccessMs(context: Context): Long =
        prefs(context).getLong(K_LAST_EXTRA_SUCCESS_MS, 0L)

    /** Last remote refresh command generation this device has handled. */
    fun lastHandledRemoteCommandGeneration(context: Context): Long =
        prefs(context).getLong(K_LAST_REMOTE_COMMAND_GENERATION, 0L)

    fun markRemoteCommandHandled(context: Context, generation: Long) {
        // Zero and negative generations are ignored. 0 is also what is returned when nothing has
        // been handled yet.
        if (generation <= 0L) return
        prefs(context).edit().putLong(K_LAST_REMOTE_COMMAND_GENERATION, generation).apply()
    }

    fun isAutoUpdateOnLaunchDue(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!autoUpdateOnLaunch(context)) return false
        val last = lastSuccessfulSyncMs(context)
        // A stored time of 0 or less means never synced, which counts as due. For example, with
        // the last sync at 10:00, a launch at 10:14 is not due and a launch at 10:15 is.
        return last <= 0L || nowMs - last >= AUTO_LAUNCH_MIN_INTERVAL_MS
    }

    /**
     * True when the most recent 9:00 PM (Kuwait time) slot has not yet been satisfied by a successful
     * daily refresh. If it's already after 9 PM today and no daily-9PM success is recorded since the
     * slot, this is true (catch-up after device-on-late). Stays true until a daily refresh records
     * success after the current slot.
     */
    fun isDailyNinePmUpdateDue(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        // This is today's 21:00 in Kuwait time. At 20:30 on day D it lies ahead of now, so it
        // moves back to D-1 21:00. At 21:05 on day D it stays at D 21:00.
        val cal = Calendar.getInstance(KUWAIT_TZ).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 21)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // If it's still before 9 PM today, the active slot is yesterday 9 PM.
        if (cal.timeInMillis > nowMs) cal.add(Calendar.DAY_OF_YEAR, -1)
        val boundaryMs = cal.timeInMillis
        // The comparison is strict, so a success stamped exactly at the boundary counts as
        // satisfying the slot.
        return lastDailyNinePmRefreshSuccessMs(context) < boundaryMs
    }

    /**
     * True when an extra periodic refresh window is active and at least one interval tick has elapsed
     * since the last successful *extra* refresh. Depends on [policy.extraEnabled] only, not on
     * [dailyNinePmEnabled].
     */
    fun isExtraPeriodicUpdateDue(
        context: Context,
        policy: ContentRefreshConfig,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (!policy.extraEnabled) return false
        val cal = Calendar.getInstance(KUWAIT_TZ).apply { timeInMillis = nowMs }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // The hour is read in Kuwait time, not the device's own zone.
        if (!hourInsideWindow(hour, policy.activeStartHour, policy.activeEndHour)) return false
        val last = lastExtraRefreshSuccessMs(context)
        // The interval is clamped to 30–360 minutes. A setting of 10 gives 1,800,000 ms and a
        // setting of 500 gives 21,600,000 ms.
        val intervalMs = policy.periodicIntervalMinutes.coerceIn(30, 360) * 60_000L
        return last <= 0L || nowMs - last >= intervalMs
    }

    /**
     * Whether [hour] (0–23, Kuwait) falls inside [start]..[end] on a single daily "time belt". A window
     * may wrap midnight (e.g. 22 → 6): when [start] > [end] the belt is [start]..23 ∪ 0..[end]. When
     * start == end only that single hour matches.
     */
    private fun hourInsideWindow(hour: Int, start: Int, end: Int): Boolean {
        // Out-of-range hours are clamped rather than rejected, so 25 is treated as 23 and -1 as 0.
        val h = hour.coerceIn(0, 23)
        val s = start.coerceIn(0, 23)
        val e = end.coerceIn(0, 23)
        // With start 22 and end 6, hours 23 and 3 match and 12 does not.
        return if (s <= e) h in s..e else h >= s || h <= e
    }
}
