/*
 * Click action for one search result. It records the opening in the search session, dismisses the
 * search IME, then opens the item after a short delay.
 */
package com.branetia.player.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SearchSessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

internal class OpenSearchItemAction(
    private val item: MediaContent,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val view: android.view.View,
    private val leavingSearch: MutableState<Boolean>,
    private val exitFocus: FocusRequester,
    private val onItem: (MediaContent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Recorded first, keyed by the query text as it stands at click time and by the item id.
        SearchSessionStore.rememberOpened(query.value, item.id)
        dismissSearchIme(focusManager, keyboard, view, leavingSearch, exitFocus)
        scope.launch {
            // launch returns at once, so onItem runs 60 ms later, after dismissSearchIme has
            // finished; if the scope is cancelled first, onItem never runs.
            delay(60)
            onItem(item)
        }
    }
}
