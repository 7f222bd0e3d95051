/*
 * Draws one search-result tile: artwork filling the space above a one-line title, with the whole
 * column clipped to rounded corners. Channels are shown as logos and all other types as posters.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.theme.GoldSurface

@Composable
internal fun SearchResultCard(
    c: Color,
    item: MediaContent,
    type: ContentType,
    favorite: Boolean,
) {
    Column(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), Arrangement.Top, Alignment.Start) {
        // weight(1f) gives the image all the height the title leaves. Channels use Fit so a logo
        // is never cropped, with 192 and the LOGO cache class. Every other type fills the area
        // with Crop, with 384 and the POSTER cache class.
        RemoteImage(
            item.posterUrl,
            item.title,
            Modifier.fillMaxWidth().weight(1f).background(GoldSurface),
            if (type == ContentType.CHANNEL) ContentScale.Fit else ContentScale.Crop,
            if (type == ContentType.CHANNEL) 192 else 384,
            if (type == ContentType.CHANNEL) ArtworkCacheClass.LOGO else ArtworkCacheClass.POSTER,
        )
        // A favourite gets a star prefix inside the same single line. Ellipsis trims from the end,
        // so a long title keeps its leading star. Text colour comes from c.
        Text(
            text = (if (favorite) "★ " else "") + item.title,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 5.dp),
            color = c,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
