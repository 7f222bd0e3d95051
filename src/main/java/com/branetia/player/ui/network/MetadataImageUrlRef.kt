package com.branetia.player.ui.network

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds normalizeMetadataImageUrl to the given receiver as a one-argument function.
 */
private class MetadataImageUrlRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    GoldApiClient::class.java,
    "normalizeMetadataImageUrl",
    "normalizeMetadataImageUrl(Ljava/lang/String;)Ljava/lang/String;",
    0
), Function1<String, String?> {
    /**
     * Throws ClassCastException if the receiver is not a GoldApiClient.
     */
    override fun invoke(p0: String): String? = (receiver as GoldApiClient).normalizeMetadataImageUrl(p0)
}
