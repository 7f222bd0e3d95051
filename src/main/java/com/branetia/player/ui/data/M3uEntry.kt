/*
 * One playlist entry: name, stream URL, group, optional guide id and logo.
 */
package com.branetia.player.ui.data

data class M3uEntry(
    val name: String,
    val url: String,
    val group: String,
    val tvgId: String? = null,
    val logo: String? = null
)
