/*
 * Tracks the active source and a generation counter that rises whenever the source's identity or
 * credentials change, or the source is cleared. Callers take a token with capture before starting
 * work, then check isCurrent to tell whether results still belong to the active source. Each
 * change also updates SourceScope, so scoped ids follow the active source.
 */
package com.branetia.player.ui.data

import java.util.concurrent.atomic.AtomicLong

/** Tracks the active source; the generation grows on every change so stale tokens can be detected. */
object SourceSession {
    data class Token(
        val generation: Long,
        val fingerprint: String,
    )

    private val generation = AtomicLong(0)
    @Volatile private var fingerprint: String = "none"
    @Volatile private var runtimeSignature: String = "none"

    @Synchronized
    fun initialize(source: SourceConfig) {
        // Records the identity only while none is stored, and never bumps the generation; later
        // switches must go through activate.
        if (fingerprint == "none" && source.isConfigured) {
            fingerprint = source.stableSourceFingerprint()
            runtimeSignature = source.runtimeSourceSignature()
        }
        SourceScope.set(source)
    }

    @Synchronized
    fun activate(source: SourceConfig) {
        val next = if (source.isConfigured) source.stableSourceFingerprint() else "none"
        val nextRuntime = if (source.isConfigured) source.runtimeSourceSignature() else "none"
        // Comparing the runtime signature as well means a password change alone starts a new
        // generation, even though the fingerprint stays the same.
        if (next != fingerprint || nextRuntime != runtimeSignature) {
            fingerprint = next
            runtimeSignature = nextRuntime
            generation.incrementAndGet()
        }
        SourceScope.set(source)
    }

    @Synchronized
    fun deactivate() {
        fingerprint = "none"
        runtimeSignature = "none"
        // Increments even when already inactive, so every outstanding token becomes stale.
        generation.incrementAndGet()
        SourceScope.clear()
    }

    fun capture(source: SourceConfig): Token {
        initialize(source)
        // The fingerprint comes from the given source rather than the stored one, so a token
        // captured for a source other than the active one fails isCurrent.
        return Token(generation.get(), source.stableSourceFingerprint())
    }

    fun isCurrent(token: Token): Boolean =
        token.generation == generation.get() && token.fingerprint == fingerprint

    fun currentFingerprint(): String = fingerprint
}
