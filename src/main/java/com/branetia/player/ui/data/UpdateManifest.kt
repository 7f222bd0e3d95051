/*
 * Holds one update's version data, notes, an optional APK link and minimum supported version.
 */
package com.branetia.player.ui.data

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val required: Boolean,
    val notes: String,
    val apkUrl: String? = null,
    val minimumSupportedVersion: Int = 1
)
