/*
 * Lists three category source constants; declaration order sets each ordinal.
 */
package com.branetia.player.ui.data

enum class CategorySource { GOLD, SERVER, SYSTEM }
