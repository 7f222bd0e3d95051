/*
 * Keeps an in-memory list of inbox messages, loads it once from a JSON array in SharedPreferences,
 * and writes the whole list back after each change. merge adds or refreshes announcements whose id
 * starts with "msg-". markAllRead and clear change the stored flags or empty the list. Every
 * public method is synchronized on the object. persist only writes once initialize has stored a
 * context. After each persisted change, revision, a Compose int state, is bumped so composables
 * that read it recompose.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

object MessageInboxStore {
    data class InboxMessage(
        val id: String,
        val title: String,
        val message: String,
        val tone: BannerTone,
        val receivedAtMs: Long,
        val unread: Boolean,
    )

    private const val PREFS = "gold_message_inbox_v1"
    private const val KEY_PAYLOAD = "messages"
    /**
     * Enforced only in merge, after sorting, by dropping the oldest entries.
     */
    private const val MAX_MESSAGES = 100

    @Volatile
    private var appContext: Context? = null
    private val entries = mutableListOf<InboxMessage>()
    private var revisionState by mutableIntStateOf(0)
    /**
     * Read-only view of the Compose state, which only this object can change.
     */
    val revision: Int get() = revisionState

    @Synchronized
    fun initialize(context: Context) {
        // Later calls return at once, which lets merge call this on every use at little cost.
        if (appContext != null) return
        appContext = context.applicationContext
        entries.clear()
        val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAYLOAD, null).orEmpty()
        // If parsing throws partway through, entries already added stay and the rest are dropped.
        if (raw.isNotBlank()) runCatching {
            val json = JSONArray(raw)
            for (i in 0 until json.length()) {
                val item = json.optJSONObject(i) ?: continue
                val message = item.optString("message")
                // Items without message text are skipped, so their index is never used for the
                // fallback id.
                if (message.isBlank()) continue
                entries += InboxMessage(
                    id = item.optString("id").ifBlank { "stored-$i" },
                    title = item.optString("title"),
                    message = message,
                    tone = runCatching { BannerTone.valueOf(item.optString("tone")) }.getOrDefault(BannerTone.INFO),
                    receivedAtMs = item.optLong("received_at", 0L).takeIf { it > 0L } ?: System.currentTimeMillis(),
                    unread = item.optBoolean("unread", false),
                )
            }
        }
        entries.sortByDescending { it.receivedAtMs }
    }

    @Synchronized
    fun merge(context: Context, announcements: List<Announcement>) {
        initialize(context)
        if (announcements.isEmpty()) return
        var changed = false
        // Subtracting the index gives each announcement a distinct time that keeps input order
        // after the descending sort: with baseTime 1000, indexes 0 and 2 get 1000 and 998, so the
        // first is listed first.
        val baseTime = System.currentTimeMillis()
        announcements.forEachIndexed { index, announcement ->
            if (!announcement.message.isBlank() && announcement.id.startsWith("msg-")) {
                val existingIndex = entries.indexOfFirst { it.id == announcement.id }
                if (existingIndex >= 0) {
                    val existing = entries[existingIndex]
                    // An unchanged existing entry keeps its timestamp and unread flag; a changed
                    // one becomes unread again with a fresh time.
                    if (existing.title != announcement.title || existing.message != announcement.message || existing.tone != announcement.tone) {
                        entries[existingIndex] = InboxMessage(announcement.id, announcement.title, announcement.message, announcement.tone, baseTime - index, true)
                        changed = true
                    }
                } else {
                    entries += InboxMessage(announcement.id, announcement.title, announcement.message, announcement.tone, baseTime - index, true)
                    changed = true
                }
            }
        }
        if (!changed) return
        entries.sortByDescending { it.receivedAtMs }
        // The list is sorted newest first, so removing from the end drops the oldest.
        while (entries.size > MAX_MESSAGES) entries.removeAt(entries.lastIndex)
        persist()
        revisionState = revision + 1
    }

    @Synchronized
    fun messages(): List<InboxMessage> = entries.sortedByDescending { it.receivedAtMs }

    @Synchronized
    fun unreadCount(): Int = entries.count { it.unread }

    @Synchronized
    fun markAllRead() {
        if (entries.none { it.unread }) return
        for (index in entries.indices) if (entries[index].unread) entries[index] = entries[index].copy(unread = false)
        persist()
        revisionState = revision + 1
    }

    @Synchronized
    fun clear() {
        // An already empty inbox neither persists nor bumps revision.
        if (entries.isEmpty()) return
        entries.clear()
        persist()
        revisionState = revision + 1
    }

    /**
     * Serializes every entry with the same keys initialize reads; apply() saves asynchronously.
     */
    private fun persist() {
        val context = appContext ?: return
        val arr = JSONArray()
        entries.forEach { item ->
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("message", item.message)
                put("tone", item.tone.name)
                put("received_at", item.receivedAtMs)
                put("unread", item.unread)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PAYLOAD, arr.toString()).apply()
    }
}
