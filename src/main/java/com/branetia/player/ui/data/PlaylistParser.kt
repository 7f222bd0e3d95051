/*
 * Parses M3U playlist text into entries and can stream each one to a callback, so a caller need
 * not hold the whole list. An #EXTINF line is remembered until the next non-comment line, which
 * becomes that entry's URL, and attributes are read from quoted key="value" pairs in the
 * remembered line.
 */
package com.branetia.player.ui.data

object PlaylistParser {
    fun parseM3u(text: String): List<M3uEntry> {
        val out = mutableListOf<M3uEntry>()
        forEachM3u(text) { out.add(it) }
        return out
    }

    fun forEachM3u(text: String, onEntry: (M3uEntry) -> Unit) {
        forEachM3u(text.lineSequence(), onEntry)
    }

    fun forEachM3u(lines: Sequence<String>, onEntry: (M3uEntry) -> Unit) {
        var pendingMeta: String? = null
        for (line in lines) {
            val t = line.trim()
            if (t.isBlank()) continue
            // A later #EXTINF replaces an earlier one that never got a URL.
            if (t.startsWith("#EXTINF", ignoreCase = true)) {
                pendingMeta = t
                continue
            }
            // URL lines with no pending #EXTINF are skipped, and other # lines leave the pending
            // metadata in place.
            if (!t.startsWith("#") && pendingMeta != null) {
                val meta = pendingMeta!!
                val tvgName = quotedAttr(meta, "tvg-name")
                // Display name is the text after the last comma; tvg-name is the fallback when there is none.
                val name = meta.substringAfterLast(',', tvgName ?: "Unknown").trim()
                // A missing or blank group-title becomes "Other".
                val group = quotedAttr(meta, "group-title").orEmpty().ifBlank { "Other" }
                val tvgId = quotedAttr(meta, "tvg-id")
                val logo = quotedAttr(meta, "tvg-logo")
                onEntry(M3uEntry(name, t, group, tvgId, logo))
                pendingMeta = null
            }
        }
    }

    private fun quotedAttr(info: String, key: String): String? {
        val marker = "$key=\""
        // Keys match case-insensitively, and the first occurrence wins.
        val idx = info.indexOf(marker, ignoreCase = true)
        if (idx < 0) return null
        val start = idx + marker.length
        val end = info.indexOf('"', start)
        // A value with no closing quote yields null.
        if (end < 0) return null
        return info.substring(start, end)
    }

}
