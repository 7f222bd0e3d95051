/*
 * Keeps the chosen playlist source and an activation flag in private shared preferences, passing
 * every credential field through SecureValueStore before writing and after reading. saveActivated
 * validates the source, commits the write synchronously and only then activates SourceSession.
 * source reads the values back and re-saves any unprotected ones. On a reveal failure, a failed
 * re-save, or an active flag with an incomplete config, it wipes this store and the playlist
 * profiles and deactivates the session. isActivated goes through source, so calling it can also
 * trigger that migration or cleanup.
 */
package com.branetia.player.ui.data

import android.content.Context

object ActivationStore {
    private const val PREF = "gold_activation"
    private const val K_TYPE = "source_type"
    private const val K_M3U = "m3u_url"
    private const val K_BASE = "base_url"
    private const val K_USER = "username"
    private const val K_PASS = "password"
    private const val K_ACTIVE = "active"
    private const val K_EXPIRY = "expires_at_epoch_seconds"

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun isActivated(context: Context): Boolean =
        prefs(context).getBoolean(K_ACTIVE, false) && source(context).isConfigured

    fun saveActivated(context: Context, source: SourceConfig): Result<Boolean> = runCatching {
        require(source.isConfigured) { "Source configuration is incomplete" }
        val previous = ActivationStore.source(context)
        // True only when a non-NONE source was already stored and any of the five fields differs,
        // so a first activation returns false. For example, the same URL with a new password
        // returns true.
        val sourceReplaced = previous.type != SourceType.NONE && (
            previous.type != source.type ||
                previous.m3uUrl != source.m3uUrl ||
                previous.baseUrl != source.baseUrl ||
                previous.username != source.username ||
                previous.password != source.password
            )
        // All four values are protected before the editor opens, so a failure throws out of
        // runCatching with nothing written.
        val m3u = SecureValueStore.protectResult(source.m3uUrl).getOrThrow()
        val baseUrl = SecureValueStore.protectResult(source.baseUrl).getOrThrow()
        val username = SecureValueStore.protectResult(source.username).getOrThrow()
        val password = SecureValueStore.protectResult(source.password).getOrThrow()
        val editor = prefs(context).edit()
            .putString(K_TYPE, source.type.name)
            .putString(K_M3U, m3u)
            .putString(K_BASE, baseUrl)
            .putString(K_USER, username)
            .putString(K_PASS, password)
        // A positive expiry is stored. A null or non-positive one keeps the stored expiry only
        // when the same source is re-saved and an expiry already exists. For example, re-saving
        // identical credentials with null keeps a stored 1000, while a changed source drops it.
        if (source.expiresAtEpochSeconds != null && source.expiresAtEpochSeconds > 0) {
            editor.putLong(K_EXPIRY, source.expiresAtEpochSeconds)
        } else if (sourceReplaced || previous.expiresAtEpochSeconds == null) {
            editor.remove(K_EXPIRY)
        }
        editor.putBoolean(K_ACTIVE, true)
        // commit blocks until written, and a false result becomes the Result's failure, so
        // SourceSession is activated only after the state is persisted.
        check(editor.commit()) { "Unable to persist secure activation state" }
        SourceSession.activate(source)
        sourceReplaced
    }

    /**
     * Null or non-positive values are ignored and leave the stored expiry untouched; apply writes
     * asynchronously.
     */
    fun saveExpiry(context: Context, expiresAtEpochSeconds: Long?) {
        if (expiresAtEpochSeconds != null && expiresAtEpochSeconds > 0) {
            prefs(context).edit().putLong(K_EXPIRY, expiresAtEpochSeconds).apply()
        }
    }

    fun source(context: Context): SourceConfig {
        val p = prefs(context)
        // A missing or unknown type name falls back to NONE instead of failing.
        val type = runCatching { SourceType.valueOf(p.getString(K_TYPE, SourceType.NONE.name) ?: SourceType.NONE.name) }
            .getOrDefault(SourceType.NONE)
        // A stored zero or negative expiry reads as null.
        val expiry = if (p.contains(K_EXPIRY)) p.getLong(K_EXPIRY, 0L).takeIf { it > 0 } else null

        val rawM3u = p.getString(K_M3U, "") ?: ""
        val rawBase = p.getString(K_BASE, "") ?: ""
        val rawUser = p.getString(K_USER, "") ?: ""
        val rawPass = p.getString(K_PASS, "") ?: ""
        val revealed = listOf(rawM3u, rawBase, rawUser, rawPass).map(SecureValueStore::revealResult)
        // A single unreadable field invalidates the whole activation, not just that value.
        if (revealed.any { it.isFailure }) {
            clearCorruptActivation(context)
            return SourceConfig()
        }
        val m3u = revealed[0].getOrThrow()
        val baseUrl = revealed[1].getOrThrow()
        val username = revealed[2].getOrThrow()
        val password = revealed[3].getOrThrow()
        // Values stored before protection was introduced are re-saved in protected form.
        val needsProtection = listOf(rawM3u, rawBase, rawUser, rawPass)
            .any { it.isNotBlank() && !SecureValueStore.isProtected(it) }
        if (needsProtection) {
            val saved = runCatching {
                check(
                    p.edit()
                        .putString(K_M3U, SecureValueStore.protectResult(m3u).getOrThrow())
                        .putString(K_BASE, SecureValueStore.protectResult(baseUrl).getOrThrow())
                        .putString(K_USER, SecureValueStore.protectResult(username).getOrThrow())
                        .putString(K_PASS, SecureValueStore.protectResult(password).getOrThrow())
                        .commit()
                ) { "Unable to migrate secure activation state" }
            }
            if (saved.isFailure) {
                clearCorruptActivation(context)
                return SourceConfig()
            }
        }
        val config = SourceConfig(type, m3u, baseUrl, username, password, expiry)
        // An inactive store may return an incomplete config unchanged; only an active flag makes
        // incompleteness count as corruption.
        if (p.getBoolean(K_ACTIVE, false) && !config.isConfigured) {
            clearCorruptActivation(context)
            return SourceConfig()
        }
        return config
    }

    private fun clearCorruptActivation(context: Context) {
        // commit, unlike clear's apply, finishes the wipe before the empty config is returned.
        prefs(context).edit().clear().commit()
        PlaylistProfilesStore.clear(context)
        SourceSession.deactivate()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        PlaylistProfilesStore.clear(context)
        SourceSession.deactivate()
    }
}
