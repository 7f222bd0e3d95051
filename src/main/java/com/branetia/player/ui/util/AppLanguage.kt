/*
 * Lists the language choices: AUTO, plus Arabic and English.
 */
package com.branetia.player.ui.util

enum class AppLanguage {
    AUTO,
    ARABIC,
    ENGLISH
}
