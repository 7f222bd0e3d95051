/*
 * Keeps a manual order of category ids for each profile source and content type, applies it to
 * category lists, and stores it with last-update times as JSON in SharedPreferences. After
 * initialize loads both maps, every change updates memory and then persist rewrites both JSON
 * objects. Timestamps let a cloud live-channel order replace the local one only when the local one
 * is not newer, and the Compose revision counter is bumped so readers re-apply orders.
 */
package com.branetia.player.ui.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Manual category ordering per profile and content type, persisted in SharedPreferences.
 */
object ManualOrderStore {
    private const val PREFS = "gold_manual_category_order_v2"
    private const val KEY = "category_orders"
    private const val KEY_UPDATED = "category_order_updated_at"

    /**
     * Set once by initialize; while null, persist writes nothing and changes live only in memory.
     */
    @Volatile private var appContext: Context? = null
    private val orders = ConcurrentHashMap<String, List<String>>()
    private val updatedAt = ConcurrentHashMap<String, Long>()

    /**
     * Compose state counter; a bump tells readers to re-run applyCategories, since the order maps
     * themselves are not observable.
     */
    var revision by mutableIntStateOf(0)
        private set

    fun initialize(context: Context) {
        // Later calls return here, so preferences are loaded only once per process.
        if (appContext != null) return
        appContext = context.applicationContext
        val prefs = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, "{}").orEmpty()
        val rawUpdated = prefs.getString(KEY_UPDATED, "{}").orEmpty()
        // Malformed JSON is swallowed, and entries read before the failure stay loaded;
        // non-positive timestamps are skipped.
        runCatching {
            val root = JSONObject(rawUpdated.ifBlank { "{}" })
            val keys = root.keys()
            while (keys.hasNext()) {
                val storageKey = keys.next()
                val value = root.optLong(storageKey, 0L)
                if (value > 0L) updatedAt[storageKey] = value
            }
        }
        var migrationNeeded = false
        runCatching {
            val root = JSONObject(raw.ifBlank { "{}" })
            val keys = root.keys()
            while (keys.hasNext()) {
                val storageKey = keys.next()
                val array = root.optJSONArray(storageKey) ?: continue
                // Blank ids are dropped and duplicates removed; a key whose list ends up empty is
                // not loaded.
                val ids = buildList {
                    for (i in 0 until array.length()) {
                        val id = array.optString(i)
                        if (id.isNotBlank()) add(id)
                    }
                }.distinct()
                if (ids.isNotEmpty()) {
                    // Keys without a profile prefix are moved to the profile 1 scope; the
                    // persisted write below then drops the unscoped key.
                    val scopedKey = if (storageKey.startsWith("p1@@") || storageKey.startsWith("p2@@") || storageKey.startsWith("p3@@")) {
                        storageKey
                    } else {
                        migrationNeeded = true
                        "p1@@$storageKey"
                    }
                    orders[scopedKey] = ids
                }
            }
        }
        if (migrationNeeded) persist()
    }

    fun applyCategories(type: ContentType, categories: List<ContentCategory>): List<ContentCategory> {
        // Saved ids come first in saved order, skipping ids no longer present, then unsaved
        // categories in their given order. Example: categories A,B,C,D with saved C,X,A give
        // C,A,B,D.
        if (categories.size < 2) return categories
        val saved = orders[storageKey(type)].orEmpty()
        if (saved.isEmpty()) return categories
        val byId = categories.associateBy { it.id }
        val savedSet = saved.toHashSet()
        return buildList(categories.size) {
            saved.forEach { id -> byId[id]?.let(::add) }
            categories.forEach { category -> if (category.id !in savedSet) add(category) }
        }
    }

    fun moveCategory(type: ContentType, currentCategories: List<ContentCategory>, categoryId: String, delta: Int): Boolean {
        // Works on the already ordered list and clamps the target to the ends, and the saved list
        // then holds every current id. Example: A,B,C moving C by -5 clamps to 0 giving C,A,B;
        // moving A by -1 returns false.
        if (delta == 0 || currentCategories.size < 2) return false
        val ids = applyCategories(type, currentCategories).map { it.id }.toMutableList()
        val index = ids.indexOf(categoryId)
        if (index < 0) return false
        val target = (index + delta).coerceIn(0, ids.lastIndex)
        if (index == target) return false
        val id = ids.removeAt(index)
        ids.add(target, id)
        save(type, ids)
        return true
    }

    fun moveCategoryToTop(type: ContentType, currentCategories: List<ContentCategory>, categoryId: String): Boolean {
        val ids = applyCategories(type, currentCategories).map { it.id }.toMutableList()
        val index = ids.indexOf(categoryId)
        // A missing id (-1) or one already first (0) returns false without saving.
        if (index <= 0) return false
        ids.removeAt(index)
        ids.add(0, categoryId)
        save(type, ids)
        return true
    }

    fun reset(type: ContentType) {
        val key = storageKey(type)
        // The timestamp is still refreshed, so a later cloud import older than this reset is
        // refused.
        val existed = orders.remove(key) != null
        updatedAt[key] = System.currentTimeMillis()
        persist()
        // Revision bumps only when an order was removed, or always for the channel type.
        if (existed || type == ContentType.CHANNEL) revision += 1
    }

    fun hasCustomOrder(type: ContentType): Boolean = orders[storageKey(type)].orEmpty().isNotEmpty()

    fun lastUpdatedAt(type: ContentType): Long = updatedAt[storageKey(type)] ?: 0L

    fun importCloudLiveOrder(
        currentCategories: List<ContentCategory>,
        normalizedNames: List<String>,
        remoteUpdatedAtMs: Long
    ): Boolean {
        if (remoteUpdatedAtMs <= 0L || currentCategories.isEmpty()) return false
        val key = storageKey(ContentType.CHANNEL)
        // An equal local timestamp does not block the import; only a strictly newer one does.
        val localUpdatedAt = updatedAt[key] ?: 0L
        // A newer local save is never overwritten by an older remote order.
        if (localUpdatedAt > remoteUpdatedAtMs) return false

        // Groups categories by normalized title in list order, so repeated names match one each:
        // two categories that normalize alike go to the first and second matching remote names,
        // and unmatched names yield nothing.
        val remaining = LinkedHashMap<String, MutableList<ContentCategory>>()
        currentCategories.forEach { category ->
            val normalized = CloudLiveOrderStore.normalizeCategory(category.title)
            remaining.getOrPut(normalized) { mutableListOf() }.add(category)
        }

        val imported = normalizedNames.mapNotNull { name ->
            remaining[CloudLiveOrderStore.normalizeCategory(name)]?.removeFirstOrNull()?.id
        }
        // Categories missing from the remote order are appended after it.
        val ordered = (imported + currentCategories.map { it.id }).distinct()
        val old = orders[key].orEmpty()
        orders[key] = ordered
        // Stores the remote time rather than now, so the local copy counts as no newer than that
        // remote order.
        updatedAt[key] = remoteUpdatedAtMs
        persist()
        return (old != ordered).also { if (it) revision += 1 }
    }

    /**
     * Readers must re-apply because storageKey resolves through the new profile source.
     */
    fun onProfileChanged() { revision += 1 }

    /** Drops the in-memory orders after a full local reset has emptied the preferences. */
    fun resetRuntime() { orders.clear(); updatedAt.clear(); revision += 1 }

    private fun save(type: ContentType, ids: List<String>) {
        val key = storageKey(type)
        // Every manual change stores distinct ids, stamps the current time and bumps revision.
        orders[key] = ids.distinct()
        updatedAt[key] = System.currentTimeMillis()
        persist()
        revision += 1
    }

    private fun persist() {
        val root = JSONObject()
        // Sorted keys give stable JSON; apply() writes asynchronously, and before initialize the
        // safe calls skip the write.
        orders.toSortedMap().forEach { (key, ids) ->
            root.put(key, JSONArray().apply { ids.forEach { put(it) } })
        }
        val rootUpdated = JSONObject()
        updatedAt.toSortedMap().forEach { (key, value) -> if (value > 0L) rootUpdated.put(key, value) }
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(KEY, root.toString())
            ?.putString(KEY_UPDATED, rootUpdated.toString())
            ?.apply()
    }

    /**
     * Joins the profile source and content type name with a pipe, e.g. source S and CHANNEL give
     * "S|CHANNEL".
     */
    private fun storageKey(type: ContentType): String = "${ProfileScope.sourceKey()}|${type.name}"
}
