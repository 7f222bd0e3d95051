package com.branetia.player.ui.data

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

object SourceSyncManager {

    /** Одне виконання синку на процес. */
    private val syncExecutionMutex = kotlinx.coroutines.sync.Mutex()

    /** Захищає реєстр inFlightSyncs. */
    private val syncFlightMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Поточні синки за ключем: одночасні викликачі підписуються на той самий
     * Deferred замість запуску ще одного синку.
     */
    private val inFlightSyncs = mutableMapOf<String, CompletableDeferred<Result<SyncSummary>>>()

    /** Фоновий скоуп на IO; збій однієї задачі не скасовує інші. */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val seriesRefreshJobs = ConcurrentHashMap<String, Job>()

    /** Серіалізує публікацію деталей. */
    private val detailPublishMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * MessageDigest is not thread-safe, so each IO thread gets its own instance instead of sharing
     * one under a lock.
     */
    private val sha256Digest = ThreadLocal.withInitial {
        MessageDigest.getInstance("SHA-256")
    }

    /**
     * Lowercase digits, indexed by nibble value 0–15.
     */
    private val hexChars = "0123456789abcdef".toCharArray()

    private val externalFieldAuthority = ConcurrentHashMap<String, ExternalFieldAuthority>()

    /** Мова метаданих: арабська для арабського UI, інакше англійська. */
    private fun metadataLanguage(context: Context): String =
        if (AppSettingsStore.isArabicUi(context)) "ar" else "en"

    /** Ключ авторитету зовнішньої мови на шар джерела (не змішувати джерела). */
    private fun externalAuthorityKey(mediaId: String, languageCode: String): String =
        "${SourceScope.current()}::$languageCode::$mediaId"

    /**
     * An unseen key yields all-false flags without storing anything.
     */
    private fun externalAuthority(mediaId: String, languageCode: String): ExternalFieldAuthority =
        externalFieldAuthority[externalAuthorityKey(mediaId, languageCode)]
            ?: ExternalFieldAuthority()

    /** Позначає, які поля вже мають непорожнє зовнішнє значення (sticky per (mediaId, lang)). */
    private fun markExternalAuthority(
        mediaId: String,
        languageCode: String,
        overview: String,
        cast: List<CastMember>,
        genres: List<String>,
        year: Int?,
        backdropUrl: String?
    ) {
        val key = externalAuthorityKey(mediaId, languageCode)
        // Blank overview, empty lists, null year and blank backdrop all count as having no
        // external value.
        val incoming = ExternalFieldAuthority(
            overview = overview.isNotBlank(),
            cast = cast.isNotEmpty(),
            genres = genres.isNotEmpty(),
            year = year != null,
            backdrop = !backdropUrl.isNullOrBlank()
        )
        // Read-merge-write must be atomic; per-key map operations alone could lose a concurrent
        // flag. Flags only go from false to true.
        synchronized(externalFieldAuthority) {
            val prior = externalFieldAuthority[key] ?: ExternalFieldAuthority()
            externalFieldAuthority[key] = ExternalFieldAuthority(
                overview = prior.overview || incoming.overview,
                cast = prior.cast || incoming.cast,
                genres = prior.genres || incoming.genres,
                year = prior.year || incoming.year,
                backdrop = prior.backdrop || incoming.backdrop
            )
        }
    }

    /**
     * Cancellation is rethrown rather than wrapped, so a cancelled caller stops instead of
     * receiving a failure Result.
     */
    private suspend fun <T> runCatchingCancellable(
        block: suspend () -> T
    ): Result<T> {
        return try {
            Result.success(block())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (thrown: Throwable) {
            Result.failure(thrown)
        }
    }
}
