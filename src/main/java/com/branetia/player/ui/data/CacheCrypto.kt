package com.branetia.player.ui.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals persisted secret strings with AES/GCM/NoPadding. The 32-byte data key is
 * never stored in plaintext: it is generated in memory, wrapped (AES/GCM) by an
 * Android Keystore key, and only the wrapped blob is written to preferences.
 */
internal object CacheCrypto {
    private const val PREF = "gold_cache_crypto_v1"
    private const val K_WRAPPED_DATA_KEY = "wrapped_data_key"
    private const val WRAP_ALIAS = "gold_app_kw_cache_wrap_v1"
    private const val WRAP_PREFIX = "gkw-cache-key-v1:"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val VALUE_PREFIX = ""

    @Volatile private var cachedWrappingKey: SecretKey? = null
    @Volatile private var cachedDataKey: SecretKeySpec? = null

    private fun wrappingKey(): SecretKey = synchronized(this) {
        cachedWrappingKey?.let { return@synchronized it }
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(WRAP_ALIAS, null) as? SecretKey)?.let { cachedWrappingKey = it; return@synchronized it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(KeyGenParameterSpec.Builder(
            WRAP_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build())
        gen.generateKey().also { cachedWrappingKey = it }
    }

    private fun wrap(raw: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val body = Base64.encodeToString(cipher.doFinal(raw), Base64.NO_WRAP)
        return WRAP_PREFIX + iv + ":" + body
    }

    private fun resetWrappingKey() = synchronized(this) {
        cachedWrappingKey = null
        cachedDataKey = null
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (ks.containsAlias(WRAP_ALIAS)) ks.deleteEntry(WRAP_ALIAS)
    }

    private fun unwrap(stored: String): ByteArray {
        require(stored.startsWith(WRAP_PREFIX)) { "Invalid cache data-key wrapper" }
        val parts = stored.removePrefix(WRAP_PREFIX).split(':', limit = 2)
        require(parts.size == 2) { "Invalid cache data-key wrapper" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val body = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(body)
    }

    /** Resolve (or provision) the 32-byte data key, cached in memory for the process. */
    private fun dataKey(context: Context): SecretKeySpec = synchronized(this) {
        cachedDataKey?.let { return@synchronized it }
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val wrapped = prefs.getString(K_WRAPPED_DATA_KEY, "").orEmpty()
        if (wrapped.isNotBlank()) {
            val raw = runCatching { unwrap(wrapped) }.getOrNull()
            if (raw != null && raw.size == 32) {
                return@synchronized SecretKeySpec(raw, "AES").also { cachedDataKey = it }
            }
            // The stored wrapper can't be opened: drop it and the wrapping key,
            // then provision a fresh data key below.
            prefs.edit().remove(K_WRAPPED_DATA_KEY).commit()
            runCatching { resetWrappingKey() }
            cachedDataKey = null
        }
        val raw = ByteArray(32).also(SecureRandom()::nextBytes)
        // Persist the wrapped blob first and only then hand out the key; on a wrap
        // failure the wrapping key is regenerated once before giving up.
        val fresh = runCatching { wrap(raw) }.getOrElse { failure ->
            resetWrappingKey()
            runCatching { wrap(raw) }.getOrElse { retryFailure ->
                retryFailure.addSuppressed(failure)
                throw retryFailure
            }
        }
        check(prefs.edit().putString(K_WRAPPED_DATA_KEY, fresh).commit()) {
            "Unable to persist secure cache data key"
        }
        return@synchronized SecretKeySpec(raw, "AES").also { cachedDataKey = it }
    }

    /** Seal a secret string to the `<iv>:<ciphertext>` at-rest form (or blank). */
    fun protectResult(context: Context, value: String): Result<String> = runCatching {
        if (value.isEmpty()) return@runCatching ""
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, dataKey(context))
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ciphertext = Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        VALUE_PREFIX + iv + ":" + ciphertext
    }

    /** Open an at-rest secret string back to plaintext (or blank). */
    fun revealResult(context: Context, stored: String): Result<String> = runCatching {
        if (stored.isEmpty()) return@runCatching ""
        require(stored.startsWith(VALUE_PREFIX)) { "Unprotected cache secret" }
        val parts = stored.removePrefix(VALUE_PREFIX).split(':', limit = 2)
        require(parts.size == 2) { "Invalid protected cache value" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, dataKey(context), GCMParameterSpec(128, iv))
        cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }
}
