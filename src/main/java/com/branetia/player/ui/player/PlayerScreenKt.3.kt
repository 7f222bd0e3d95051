package com.branetia.player.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.os.Build
import android.util.Rational
import android.util.TypedValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SubtitleBackground
import com.branetia.player.ui.data.SubtitleColor
import com.branetia.player.ui.data.SubtitlePreferences
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.deviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun configurePlayerView(
    player: ExoPlayer,
    subtitlePrefs: SubtitlePreferences,
    activePlayerView: MutableState<PlayerView?>,
    screenSizeMode: MutableIntState,
    view: PlayerView,
) {
    activePlayerView.value = view
    // Assigns only when a different player instance is given, so re-entry with the same player
    // leaves the existing binding untouched.
    if (view.player !== player) {
        view.player = player
    }
    view.keepScreenOn = true
    view.useController = false
    // Keeps the last frame visible across a player reset, and the transparent shutter avoids a
    // black flash over it.
    view.setKeepContentOnPlayerReset(true)
    view.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
    // The mode numbers match the ScreenSizeOptions list: 0 is Fit, 1 is Fill, 2 is Zoom. Any other
    // value falls back to Fit.
    view.resizeMode =
        when (screenSizeMode.intValue) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    // Force a fresh draw pass when the view is (re-)attached to the window.
    view.requestLayout()
    view.invalidate()
    // Apply subtitle preferences on every (re-)entry.
    view.applySubtitlePreferences(subtitlePrefs)
}

@Suppress("NewApi")
private fun enterPictureInPicture(
    activity: Activity?,
    isInPipMode: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
    // This is false below API 26, when the activity is null, or when entering throws, since
    // runCatching maps the exception to false.
    val entered =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                activity?.enterPictureInPictureMode(
                    PictureInPictureParams
                        .Builder()
                        .setAspectRatio(Rational(16, 9))
                        .build(),
                ) == true
            }.getOrDefault(false)
        } else {
            false
        }

    // PiP state is only changed when the system actually entered PiP, so a refused request leaves
    // the controls as they were.
    if (entered) {
        isInPipMode.value = true
        controlsVisible.value = false
    }
}

/**
 * requestFocus throws if the requester is not attached to a composable yet, so this returns false
 * instead of crashing.
 */
private fun requestNextEpisodeFocus(nextEpisodeFocus: FocusRequester): Boolean =
    runCatching {
        nextEpisodeFocus.requestFocus()
        true
    }.getOrDefault(false)

private fun requestSeekFocus(seekFocus: FocusRequester): Boolean =
    runCatching {
        seekFocus.requestFocus()
        true
    }.getOrDefault(false)

private fun submitReport(
    context: Context,
    isSeriesEpisode: Boolean,
    parentSeriesTitle: String,
    episodeLabel: String,
    item: MediaContent,
    retryScope: CoroutineScope,
    showReport: MutableState<Boolean>,
    controlPulse: MutableLongState,
    reportContentTitle: String,
    currentId: State<String>,
    reportSavedLocally: MutableState<Boolean>,
    issue: String,
) {
    val identity = deviceIdentity(context)
    val details =
        if (isSeriesEpisode) {
            "Series: $parentSeriesTitle | $episodeLabel | Episode: ${item.title} | Issue: $issue"
        } else {
            "Movie: ${item.title} | Issue: $issue"
        }
    // Closes the dialog and bumps the pulse before launching, so the UI never waits on the network
    // call.
    showReport.value = false
    // nanoTime gives a new value on each call, so observers of the pulse always see a change.
    controlPulse.longValue = System.nanoTime()
    // Send the report in the background.
    retryScope.launch {
        reportIssue(
            deviceId = identity.deviceId,
            deviceName = identity.deviceName,
            subject = issue,
            details = details,
            isSeries = isSeriesEpisode,
            contentTitle = reportContentTitle,
            episodeTitle = if (isSeriesEpisode) parentSeriesTitle else "",
            mediaContent = item,
            context = context,
            userId = currentId.value,
            onSuccess = { reportSavedLocally.value = true },
        )
    }
}

@Composable
private fun ScreenSizeOptions(formFactor: FormFactor, screenSizeFirstFocus: FocusRequester, screenSizeMode: MutableIntState, showScreenSize: MutableState<Boolean>, controlPulse: MutableLongState,) {
    Column(
        modifier = Modifier.width(if (formFactor == FormFactor.TV) 360.dp else 300.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        listOf(
            0 to "Fit",
            1 to "Fill",
            2 to "Zoom",
        ).forEach { (mode, label) ->
            FocusSurface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(if (formFactor == FormFactor.TV) 52.dp else 48.dp)
                        .then(
                            if (mode == 0) {
                                // Only the Fit option carries the requester, so initial focus
                                // lands on the first entry.
                                Modifier.focusRequester(screenSizeFirstFocus)
                            } else {
                                Modifier
                            },
                        ),
                formFactor = formFactor,
                onClick = {
                    screenSizeMode.intValue = mode
                    showScreenSize.value = false
                    controlPulse.longValue = System.nanoTime()
                },
                if (screenSizeMode.intValue == mode) GoldYellow.copy(alpha = 0.18f) else Color(0xFFF2F2F2),
                GoldYellow,
                Color.Black,
                Color.Black,
                10,
                1.0f,
            ) {
                Text(
                    text = label,
                    fontWeight = if (screenSizeMode.intValue == mode) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun ScreenSizeDismissButton(showScreenSize: MutableState<Boolean>, controlPulse: MutableLongState,) {
    TextButton(
        onClick = {
            showScreenSize.value = false
            controlPulse.longValue = System.nanoTime()
        },
    ) { Text("Close") }
}

private fun PlayerView.applySubtitlePreferences(prefs: SubtitlePreferences) {
    // If the view has no subtitle view, nothing is styled.
    val view = subtitleView ?: return
    // Embedded sizes are turned off so the fixed size below always wins over sizes carried in the
    // subtitle track.
    view.setApplyEmbeddedFontSizes(false)
    view.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.sizeSp)
    val foreground =
        when (prefs.color) {
            SubtitleColor.WHITE -> android.graphics.Color.WHITE
            SubtitleColor.YELLOW -> android.graphics.Color.YELLOW
            SubtitleColor.CYAN -> android.graphics.Color.CYAN
        }
    val background =
        when (prefs.background) {
            SubtitleBackground.NONE -> android.graphics.Color.TRANSPARENT
            // Alpha 0xCC is 204/255, about 80% opaque black. toInt is needed because the literal
            // is above Int.MAX_VALUE and so is typed as a Long.
            SubtitleBackground.BLACK -> 0xCC000000.toInt()
            // SHADOW keeps a clear background, and the edge type below draws the shadow instead.
            SubtitleBackground.SHADOW -> android.graphics.Color.TRANSPARENT
        }
    val edgeType =
        when (prefs.background) {
            SubtitleBackground.SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            else -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        }
    // The window colour is transparent and the typeface is null, so only the text background and
    // the black edge frame the text.
    view.setStyle(
        CaptionStyleCompat(
            foreground,
            background,
            android.graphics.Color.TRANSPARENT,
            edgeType,
            android.graphics.Color.BLACK,
            null,
        ),
    )
}
