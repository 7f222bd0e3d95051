/*
 * Draws the inside of one channel row: a small logo tile, the channel title, and a star when the
 * channel is a favorite. The caller builds it once with the form factor and item, then invokes it
 * with a text color. That lets the same row content be drawn in whatever color the caller chooses,
 * and the star color follows the text color.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldYellow

internal class ChannelRowContent(
    private val formFactor: FormFactor,
    private val item: MediaContent,
) {
    @Composable
    operator fun invoke(c: Color) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo tile is 22 dp on TV and 18 dp on every other form factor, and it is clipped
            // to 6 dp rounded corners over a translucent black backdrop.
            Box(
                Modifier
                    .size(if (formFactor == FormFactor.TV) 22.dp else 18.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.24f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // ContentScale.Fit scales the whole poster inside the tile without cropping. The
                // title is passed alongside the URL, and 96 and ArtworkCacheClass.LOGO go to
                // RemoteImage as given.
                RemoteImage(
                    item.posterUrl,
                    item.title,
                    Modifier.fillMaxSize(),
                    ContentScale.Fit,
                    96,
                    ArtworkCacheClass.LOGO,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the title all the width left after the tile and spacer. A long title
            // is therefore cut to one line with an ellipsis, and the favorite star still fits at
            // the end.
            Text(
                item.title,
                Modifier.weight(1f),
                color = c,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Favorite membership is checked through FavoritesStore each time this row content is
            // composed.
            if (FavoritesStore.contains(item.id)) {
                // Black text gets a black star; any other text color gets GoldYellow.
                Text("★", color = if (c == Color.Black) Color.Black else GoldYellow, fontWeight = FontWeight.Black)
            }
        }
    }
}
