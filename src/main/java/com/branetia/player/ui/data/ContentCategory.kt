/*
 * Holds one catalog category; source is CategorySource.SERVER unless another value is given.
 */
package com.branetia.player.ui.data

data class ContentCategory(
    val id: String,
    val title: String,
    val type: ContentType,
    val source: CategorySource = CategorySource.SERVER
)
