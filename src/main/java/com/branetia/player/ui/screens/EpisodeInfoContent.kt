/*
 * Draws the text and progress area of an episode card, spreading the subtitle, the title and an
 * optional progress bar down a padded column, all tinted from the caller's color. The saved
 * playback fraction for the episode id is looked up while composing. The bar appears only when
 * that fraction exceeds 0.01, so a barely started episode shows no bar.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.theme.GoldYellow

/** Episode card content: subtitle, title and a playback progress bar read from [PlaybackProgressStore]. */
internal class EpisodeInfoContent(private val episode: MediaContent) {
    /**
     * c is the content color: the subtitle uses it at 65% alpha and the track at 20%, and the fill
     * is GoldYellow unless c is exactly black.
     */
    @Composable
    operator fun invoke(c: Color) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = episode.subtitle,
                color = c.copy(alpha = 0.65f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            // Long titles stop at two lines with an ellipsis, so the card's layout stays bounded.
            Text(
                text = episode.title,
                color = c,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Progress bar, shown once more than 1% has been played
            val fraction = PlaybackProgressStore.get(episode.id)?.fraction
                ?.takeIf { it > 0.01f }
            if (fraction != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(c.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill is the played share of the track's width, clamped so a stored value
                    // above 1 still draws at most full width; for example, 0.4 fills 40%.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .height(3.dp)
                            .background(if (c == Color.Black) Color.Black else GoldYellow),
                    )
                }
            }
        }
    }
}
