/*
 * Holds playback recovery constants: an attempt cap, a stable-playback duration in milliseconds,
 * and a network failure message.
 */
package com.branetia.player.ui.player

internal object PlaybackRecoveryPolicy {
    const val MAX_ATTEMPTS = 4
    const val STABLE_PLAYBACK_MS = 8_000L
    /**
     * Arabic text comes first, then English, separated by a blank line.
     */
    const val FAILURE_MESSAGE =
        "تعذّرت إعادة الاتصال بالشبكة. يُرجى فصل الراوتر والتلفزيون عن مصدر الكهرباء لمدة ٥ دقائق، " +
            "ثم إعادة تشغيلهما والمحاولة مجددًا.\n\nUnable to reconnect to the network. " +
            "Please unplug your router and TV from the power supply for 5 minutes, then turn them back on and try again."
}
