package com.branetia.player.ui.player

/**
 * Declares no members and holds no state.
 */
class PlayerScreenKtExternalSyntheticBackport0 {}
