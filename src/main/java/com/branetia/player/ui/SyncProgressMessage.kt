package com.branetia.player.ui

import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.util.AppLanguage

private fun syncProgressMessage(
    progress: SourceSyncManager.SyncProgress,
    systemArabic: Boolean,
    language: MutableState<AppLanguage>,
    refreshMessage: MutableState<String?>
) {
    // AUTO follows the system language; every other setting except ARABIC gives English.
    val arabic =
        language.value == AppLanguage.ARABIC ||
            (language.value == AppLanguage.AUTO && systemArabic)
    // For example, percent 40 and stage "x" give "Updating 40% • x".
    val message =
        if (arabic) "جاري التحديث ${progress.percent}% • ${progress.stage}"
        else "Updating ${progress.percent}% • ${progress.stage}"
    refreshMessage.value = message
}
