/*
 * Renders a poster tile for one catalog item: artwork cut to a rounded clip, a title strip along
 * the bottom, a star badge for favourites and a gold ring when focused. Inputs come from the
 * constructor, and the instance is then called like a composable, so a caller builds one per item.
 * Favourite status is read from FavoritesStore each time the tile composes.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldYellow

/**
 * Draws one catalog poster in the colour the caller passes. Children of the outer Box stack in declaration
 * order, so later layers paint over earlier ones.
 */
internal class MediaPosterContent(
    private val item: MediaContent,
    private val formFactor: FormFactor,
    private val isPosterFocused: Boolean,
) {
    @Composable
    operator fun invoke(contentColor: Color) {
        // Clipping the outer Box to the 14dp shape trims the artwork and every overlay to the same
        // rounded corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The artwork is requested with a 384 long edge under the poster cache class, and the
            // title is passed as its placeholder.
            RemoteImage(
                url = item.posterUrl,
                placeholder = item.title,
                modifier = Modifier
                    .fillMaxSize(),
                targetLongEdge = 384,
                cacheClass = ArtworkCacheClass.POSTER,
            )
            // The title strip is sized by its text, not by the tile. TV gets 10dp padding and a
            // 13sp title, against 12dp and 14sp on other form factors.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xD9121216))
                    .padding(if (formFactor == FormFactor.TV) 10.dp else 12.dp),
            ) {
                Column {
                    // Two lines with an ellipsis cap the strip's height, so long titles never push
                    // it further over the artwork.
                    Text(
                        text = item.title,
                        color = Color.White,
                        fontSize = if (formFactor == FormFactor.TV) 13.sp else 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The badge sits at the top-left with 8dp of inset and is drawn after the artwork.
            if (FavoritesStore.contains(item.id)) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .background(Color(0xCC151519), RoundedCornerShape(99.dp))
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                ) { Text("★", color = GoldYellow, fontWeight = FontWeight.Black) }
            }
            // Drawn last, the ring paints over every other layer. matchParentSize fits it to the
            // tile without changing the tile's measured size, and the 4dp border reuses the 14dp
            // shape so it follows the clip.
            if (isPosterFocused) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .border(4.dp, GoldYellow, RoundedCornerShape(14.dp)),
                )
            }
        }
    }}
