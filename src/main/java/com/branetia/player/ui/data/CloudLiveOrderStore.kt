package com.branetia.player.ui.data

import android.content.Context
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.deviceIdentity
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sincroniza la ordenacion manual de CATEGORIAS de canales (TV en vivo)
 * entre dispositivos.
 *
 * Estrategia:
 *   - [syncIntoLocal]: pide el orden remoto del perfil; si existe, lo
 *     aplica sobre el orden local con el updatedAt remoto.
 *   - [pushLiveOrder]: guarda el orden local de categorias en el backend.
 *   - [resetRemote]: sube un orden vacio al backend.
 *
 * Si la cuenta no esta vinculada, no se hace nada.
 */
object CloudLiveOrderStore {

    private const val SERVICE_GROUP = "goldtv_standard"
    /**
     * SupervisorJob keeps one failed push from cancelling later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val SYNC_MIN_INTERVAL_MS = 10_000L
    private val lastSyncAt = ConcurrentHashMap<String, Long>()

    /**
     * Trae el orden remoto del perfil activo (si lo hay) y lo aplica
     * sobre el orden local. Devuelve el resultado de la importacion, o
     * false si no se sincronizo.
     */
    suspend fun syncIntoLocal(context: Context, categories: List<ContentCategory>, force: Boolean = false): Boolean {
        if (categories.isEmpty() || !CloudResumeStore.isLinked(context)) return false
        // The throttle is kept per profile and source pair, so a recent sync for one pair never
        // blocks another.
        val scopeKey = ProfileScope.current() + "|" + SourceScope.current()
        val now = System.currentTimeMillis()
        if (!force) {
            val last = lastSyncAt[scopeKey] ?: 0L
            if (now - last < SYNC_MIN_INTERVAL_MS) return false
        }
        val identity = context.deviceIdentity()
        val remote = GoldApiClient.cloudFetchLiveOrder(
            deviceId = identity.deviceId,
            deviceKey = identity.key,
            profileSlot = ProfileScope.current(),
            serviceGroup = SERVICE_GROUP,
        ) ?: return false
        // The throttle timestamp is stored only after a fetch returns data, so a null response
        // leaves the 10-second window open and the next call tries again.
        lastSyncAt[scopeKey] = now
        return ManualOrderStore.importCloudLiveOrder(categories, remote.categoryNames, remote.updatedAtMs)
    }

    /**
     * Sube el orden local de categorias al backend. Fire-and-forget.
     */
    fun pushLiveOrder(context: Context, categoriesInCurrentOrder: List<ContentCategory>) {
        if (!CloudResumeStore.isLinked(context)) return
        // After normalizing, titles that differ only in case, accents or punctuation collapse into
        // one name at its first position. Titles left blank are dropped.
        val names = categoriesInCurrentOrder
            .map { normalizeCategory(it.title) }
            .filter { it.isNotBlank() }
            .distinct()
        // Sends the time of the last local order change, or the current time when none is recorded
        // or it is zero.
        val updatedAt = ManualOrderStore.lastUpdatedAt(ContentType.CHANNEL)
            ?.takeIf { it > 0 } ?: System.currentTimeMillis()
        scope.launch {
            val identity = context.applicationContext.deviceIdentity()
            GoldApiClient.cloudPushLiveOrder(
                deviceId = identity.deviceId,
                deviceKey = identity.key,
                profileSlot = ProfileScope.current(),
                serviceGroup = SERVICE_GROUP,
                categoryNames = names,
                updatedAtMs = updatedAt,
            )
        }
    }

    /** Sube una lista vacia para borrar el orden remoto. */
    fun resetRemote(context: Context) {
        if (!CloudResumeStore.isLinked(context)) return
        val updatedAt = ManualOrderStore.lastUpdatedAt(ContentType.CHANNEL)
            ?.takeIf { it > 0 } ?: System.currentTimeMillis()
        scope.launch {
            val identity = context.applicationContext.deviceIdentity()
            GoldApiClient.cloudPushLiveOrder(
                deviceId = identity.deviceId,
                deviceKey = identity.key,
                profileSlot = ProfileScope.current(),
                serviceGroup = SERVICE_GROUP,
                categoryNames = emptyList(),
                updatedAtMs = updatedAt,
            )
        }
    }

    fun onProfileChanged() = Unit

    /**
     * Produces a loose key that ignores case, accents and punctuation. For example, "
     * Deportes-Fútbol " becomes "deportes futbol": NFKD splits "ú" into "u" plus a combining mark,
     * the mark is dropped, and the hyphen turns into a space.
     */
    internal fun normalizeCategory(raw: String): String =
        raw.trim().lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFKD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
}
