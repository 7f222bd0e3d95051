/*
 * Keeps a process-wide key derived from the active source and prefixes local identifiers with it,
 * so ids stored under one source stay apart from another's. The fingerprint helpers hash a
 * source's identifying fields with SHA-256 and cut the result to a fixed length. The stable form
 * leaves out the password, while the runtime form includes it. The top-level wrappers expose both
 * as plain functions under fixed JVM names.
 */
package com.branetia.player.ui.data

import java.security.MessageDigest

/**
 * Stable namespace for every source-owned local identifier.
 */
object SourceScope {
    /**
     * Volatile, so a key written by set or clear on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    private var key: String = "none"

    fun set(source: SourceConfig) {
        // Every unconfigured source maps to "none", so their ids share one common namespace.
        key = if (source.isConfigured) source.stableSourceFingerprint() else "none"
    }

    fun clear() {
        key = "none"
    }

    fun current(): String = key

    /**
     * For example, with key abc, scoped("42") gives "abc::42".
     */
    fun scoped(id: String): String = "${current()}::$id"

    fun isScoped(value: String): Boolean = value.contains("::")

    /**
     * Drops everything up to the first "::". A value without it comes back unchanged, so "abc::42"
     * gives "42" and "42" stays "42".
     */
    fun unscoped(value: String): String = value.substringAfter("::", value)
}

@JvmName("stableSourceFingerprintOf")
fun stableSourceFingerprint(source: SourceConfig): String = source.stableSourceFingerprint()

@JvmName("runtimeSourceSignatureOf")
fun runtimeSourceSignature(source: SourceConfig): String = source.runtimeSourceSignature()

fun SourceConfig.stableSourceFingerprint(): String {
    // The base URL is lowercased and the username trimmed, so differences in case or surrounding
    // spaces give the same fingerprint. Leaving out the password keeps ids stable across password
    // changes.
    val material = when (type) {
        SourceType.XTREAM ->
            "xtream|${baseUrl.trim().trimEnd(*charArrayOf()).lowercase()}|${username.trim()}"
        SourceType.M3U -> "${m3uUrl.trim()}"
        SourceType.NONE -> "none"
    }
    return MessageDigest.getInstance("SHA-256")
        .digest(material.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }
        .take(24)
}

/**
 * Like [stableSourceFingerprint], but for Xtream sources the password is part
 * of the hashed material as well, so a credential change yields a new value.
 */
fun SourceConfig.runtimeSourceSignature(): String {
    val material = when (type) {
        SourceType.XTREAM ->
            "xtream|${baseUrl.trim().trimEnd(*charArrayOf()).lowercase()}|${username.trim()}|$password"
        SourceType.M3U -> "${m3uUrl.trim()}"
        SourceType.NONE -> "none"
    }
    return MessageDigest.getInstance("SHA-256")
        .digest(material.toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }
        .take(32)
}
