/*
 * Four tones an Announcement banner can carry.
 */
package com.branetia.player.ui.data

enum class BannerTone { ERROR, WARNING, PROMO, INFO }
