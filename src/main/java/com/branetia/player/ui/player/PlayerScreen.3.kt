package com.branetia.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldYellow

// Transport bar for VOD playback: a play/pause label, the current position, a seek
// slider (or a read-only progress track on TV) and the total duration.
@Composable
private fun VodTransportBar(
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    formFactor: FormFactor,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onInteraction: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onDpadUpHandled: (() -> Boolean)? = null,
    modifier: Modifier = Modifier,
) {
    // A duration of zero or less yields 0 so nothing divides by zero, and the clamp keeps a
    // position past the end at 1. For example, 90,000 ms of 60,000 ms gives 1, not 1.5.
    val playbackFraction = if (durationMs > 0L) {
        (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // The remembered initial value is read only once; the effect below keeps it in step
    // afterwards.
    var draggingFraction by remember { mutableFloatStateOf(playbackFraction) }
    var isDragging by remember { mutableStateOf(false) }
    // Follow the playback position while the user is not dragging the slider.
    LaunchedEffect(playbackFraction, isDragging) {
        if (!isDragging) {
            draggingFraction = playbackFraction
        }
    }
    FocusSurface(
        modifier = modifier
            .fillMaxWidth()
            .height(if (formFactor == FormFactor.TV) 68.dp else 58.dp),
        formFactor = formFactor,
        onClick = onTogglePlay,
        containerColor = Color(0xB8151519),
        focusedContainerColor = Color(0xDD2B2B30),
        outlineColor = Color.White,
        focusedOutlineColor = Color.White,
        cornerRadius = 14,
        tvFocusScale = 1f,
        onFocusChange = onFocusChange,
        onDpadUpHandled = onDpadUpHandled,
    ) { contentColor ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (isPlaying) "Ⅱ" else "▶",
                color = GoldYellow,
                fontSize = 19.sp,
            )
            Spacer(modifier = Modifier.width(14.dp))
            // While dragging, the label previews the target time rather than the live position.
            // For example, 0.25 of 200,000 ms shows 50,000 ms.
            val previewPositionMs = if (isDragging && durationMs > 0) {
                (draggingFraction * durationMs).toLong()
            } else {
                positionMs
            }
            Text(
                text = formatPlaybackTime(previewPositionMs),
                color = contentColor,
                fontSize = 11.sp,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // On TV the track is read-only and drawn from playbackFraction, so draggingFraction
            // plays no part there.
            if (formFactor == FormFactor.TV) {
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .height(18.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .align(Alignment.Center)
                            .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(999.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The fill fraction is already clamped to 0..1 above.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(playbackFraction)
                                .fillMaxHeight()
                                .background(GoldYellow, RoundedCornerShape(999.dp)),
                        )
                    }
                    val tvThumbSize = 14.dp
                    // The thumb travels the track width minus its own size so it never overhangs
                    // the right edge. For example, with 300 dp and a 14 dp thumb it travels 286
                    // dp, so it sits at 143 dp for 0.5. The floor at 0 dp covers tracks narrower
                    // than the thumb.
                    val thumbTravel = (maxWidth - tvThumbSize).coerceAtLeast(0.dp)
                    Box(
                        modifier = Modifier
                            .offset(x = thumbTravel * playbackFraction)
                            .align(Alignment.CenterStart)
                            .size(tvThumbSize)
                            .background(GoldYellow, CircleShape),
                    )
                }
            } else {
                // The slider stays disabled until the duration is known, so every seek it sends is
                // computed against a positive duration.
                Slider(
                    value = draggingFraction,
                    onValueChange = { value ->
                        isDragging = true
                        draggingFraction = value.coerceIn(0f, 1f)
                        onInteraction()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = durationMs > 0L,
                    onValueChangeFinished = {
                        if (durationMs > 0L) {
                            // The seek is sent only when the drag ends, not on every value change.
                            // Clearing isDragging afterwards lets the effect resume following
                            // playback.
                            onSeekTo((draggingFraction * durationMs).toLong())
                        }
                        isDragging = false
                        onInteraction()
                    },
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = formatPlaybackTime(durationMs),
                color = contentColor,
                fontSize = 11.sp,
            )
            Spacer(modifier = Modifier.width(14.dp))
            if (formFactor == FormFactor.TV) {
                Text(
                    text = "◀ ▶ 1 min • hold 5 min",
                    color = GoldMuted,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
