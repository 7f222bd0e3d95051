/*
 * Genre key with English and Arabic labels and aliases, visible only inside this file.
 */
package com.branetia.player.ui.screens

private data class GenreFilterOption(
    val key: String,
    val english: String,
    val arabic: String,
    val aliases: Set<String>,
)
