/*
 * Encrypts strings with an AES-GCM key held in the Android Keystore and returns them as PREFIX,
 * the Base64 IV, a colon, then the Base64 ciphertext. protectResult encrypts, and revealResult
 * decrypts values that carry the prefix while returning other strings unchanged, so values saved
 * before protection still read back. Both paths get the key from secretKey, which caches it after
 * loading or generating it. Failures come back as failed Results rather than thrown exceptions.
 */
package com.branetia.player.ui.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureValueStore {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "gold_app_kw_activation_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val PREFIX = "gkw-sec-v1:"

    @Volatile private var cachedKey: SecretKey? = null

    fun isProtected(value: String): Boolean = value.startsWith(PREFIX)

    fun protectResult(value: String): Result<String> {
        // Empty input stays empty and unprefixed, so revealResult later passes it straight
        // through.
        if (value.isEmpty()) return Result.success("")
        return runCatching { encrypt(value) }.recoverCatching {
            // Retry once with a freshly generated key.
            resetKey()
            encrypt(value)
        }
    }

    fun revealResult(stored: String): Result<String> {
        if (stored.isBlank()) return Result.success(stored)
        if (!isProtected(stored)) return Result.success(stored)
        return runCatching {
            // Base64 output contains no colon, so limit 2 splits exactly at the IV separator. Bad
            // Base64, a wrong key or a GCM tag mismatch all throw, and runCatching turns them into
            // failures.
            val parts = stored.removePrefix(PREFIX).split(':', limit = 2)
            require(parts.size == 2) { "Invalid protected value" }
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val payload = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The 128-bit tag length matches the default tag length used when encrypting.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(payload), Charsets.UTF_8)
        }
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied because the key requires randomized encryption, so the cipher creates
        // a fresh IV that is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        return "$PREFIX$iv:$payload"
    }

    /**
     * Synchronized so that two concurrent first calls cannot each generate a separate key under
     * the same alias.
     */
    @Synchronized private fun secretKey(): SecretKey {
        cachedKey?.let { return it }
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let {
            cachedKey = it
            return it
        }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey().also { cachedKey = it }
    }

    @Synchronized private fun resetKey() {
        cachedKey = null
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS)
    }
}
