package com.branetia.player.ui.data

/** The refresh policy that the control server pushes: the daily scope and the optional extra window. */
data class ContentRefreshConfig(
    val extraEnabled: Boolean = false,
    val periodicIntervalMinutes: Int = 180,
    val activeStartHour: Int = 0,
    val activeEndHour: Int = 23,
    val dailyScope: ContentRefreshScope = ContentRefreshScope.ALL,
    val extraScope: ContentRefreshScope = ContentRefreshScope.MOVIES_SERIES,
    val commandScope: ContentRefreshScope = ContentRefreshScope.ALL,
    val commandGeneration: Long = 0L,
    val commandRequestedAtEpochMs: Long = 0L
)
