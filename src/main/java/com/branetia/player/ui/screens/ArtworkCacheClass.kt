/*
 * Three artwork categories, which GoldArtworkSizing turns into decode sizes.
 */
package com.branetia.player.ui.screens

enum class ArtworkCacheClass {
    LOGO,
    POSTER,
    DETAIL,
}
