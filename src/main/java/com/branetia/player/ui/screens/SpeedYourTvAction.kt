/*
 * Runs the device maintenance routine, then sets the caller's flags from running to done so the
 * screen can update.
 */
package com.branetia.player.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.branetia.player.ui.data.DeviceMaintenanceStore

suspend fun speedYourTvAction(
    context: Context,
    speedTvRunningState: MutableState<Boolean>,
    speedTvDoneState: MutableState<Boolean>,
) {
    DeviceMaintenanceStore.speedYourTv(context)
    speedTvRunningState.value = false
    speedTvDoneState.value = true
}
