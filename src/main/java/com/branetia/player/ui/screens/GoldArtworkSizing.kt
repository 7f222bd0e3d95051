/*
 * Maps an artwork class and requested long edge to a width-height pair; only DETAIL uses the edge.
 */
package com.branetia.player.ui.screens

internal object GoldArtworkSizing {
    fun targetSize(cacheClass: ArtworkCacheClass, requestedLongEdge: Int): Pair<Int, Int> {
        val edge = requestedLongEdge.coerceIn(96, 1600)
        return when (cacheClass) {
            ArtworkCacheClass.LOGO -> 160 to 160
            ArtworkCacheClass.POSTER -> 300 to 450
            // E.g. 1200 gives 1280x720, while 50 clamps to 96 and gives 96x96.
            ArtworkCacheClass.DETAIL -> if (edge >= 900) 1280 to 720 else edge to edge
        }
    }
}
