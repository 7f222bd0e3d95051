/*
 * Lists the three home screen layout themes as named constants.
 */
package com.branetia.player.ui

enum class HomeTheme { GOLD_MIX, CINEMA, COMPACT }
