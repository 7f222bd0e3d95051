/*
 * Pairs a display label with the value a settings option stands for.
 */
package com.branetia.player.ui.screens

internal data class SettingsChoice<T>(
    val label: String,
    val value: T
)
