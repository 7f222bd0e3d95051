/*
 * A key handler in the (KeyEvent) -> Boolean shape that Compose uses for key callbacks. It passes
 * one qualifying key press to focusResults, along with the state captured when it was built.
 * Returning true marks the event as consumed.
 */
package com.branetia.player.ui.screens

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.device.FormFactor
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// On TV, D-pad down from the search field moves focus into the results.
internal class FirstResultKeyHandler(
    private val formFactor: FormFactor,
    private val results: MutableState<List<MediaContent>>,
    private val firstResultType: ContentType?,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val sectionTypes: List<ContentType>,
    private val sectionState: LazyListState,
    private val rowStates: List<LazyListState>,
    private val firstResultFocus: FocusRequester,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    /**
     * The && chain short-circuits, so focusResults runs only after every cheaper check passes.
     * Only ACTION_DOWN matches, so the matching key-up is never consumed here. An empty result
     * list, or any other key, returns false and lets the event continue.
     */
    override fun invoke(event: KeyEvent): Boolean =
        formFactor == FormFactor.TV &&
            event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN &&
            results.value.isNotEmpty() &&
            focusResults(
                firstResultType,
                keyboard,
                scope,
                sectionTypes,
                sectionState,
                rowStates,
                firstResultFocus,
            )
}
