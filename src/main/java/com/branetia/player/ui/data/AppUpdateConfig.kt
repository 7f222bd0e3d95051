/*
 * Describes a remote update offer; defaults leave it disabled, with target version code 0 and a
 * 24-hour reminder.
 */
package com.branetia.player.ui.data

data class AppUpdateConfig(
    val enabled: Boolean = false,
    val targetVersionCode: Int = 0,
    val targetVersionName: String = "",
    val required: Boolean = false,
    val message: String = "",
    val url: String = "",
    val channel: String = "STORE",
    val remindHours: Int = 24
)
