package com.branetia.player.ui.device

/**
 * Device form-factor branching used throughout the UI.
 *
 * Television UI mode is checked first; otherwise smallestScreenWidthDp >= 600
 * selects TABLET and anything smaller is PHONE (see [currentFormFactor]).
 */
enum class FormFactor { TV, TABLET, PHONE }
