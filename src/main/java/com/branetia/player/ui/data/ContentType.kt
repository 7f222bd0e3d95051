/*
 * Lists three fixed kinds of content as enum constants.
 */
package com.branetia.player.ui.data

enum class ContentType { CHANNEL, MOVIE, SERIES }
