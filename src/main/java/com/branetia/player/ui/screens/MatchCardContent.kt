/*
 * Draws one match card as a composable lambda: a header row with a status pill and the competition
 * name, then a body row with the home team, a centre score or kickoff block, and the away team.
 * The factory captures the accent, match, form factor, live flag and compact flag once, while the
 * text colour `c` arrives only when the lambda is invoked. The accent tints only the pill
 * background, and `compact` shrinks logos, the centre column and the centre fonts.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.ui.data.MatchItem
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.util.formatMatchDate
import com.branetia.player.ui.util.formatMatchTime

/**
 * Returns content instead of drawing it, so the caller can invoke the same card with different
 * text colours; every text colour except a live status derives from `c`.
 */
internal fun MatchCardContent(
    accent: Color,
    match: MatchItem,
    formFactor: FormFactor,
    live: Boolean,
    compact: Boolean
): @Composable (Color) -> Unit = { c: Color ->
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: the pill hugs the left edge, and the competition name takes whatever width
        // remains.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The status text turns GoldRed when `live`, whatever `c` is. Otherwise it uses a
            // faded `c`.
            Box(
                modifier = Modifier
                    .background(accent.copy(alpha = 0.18f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) { Text(match.status, color = if (live) GoldRed else c.copy(alpha = 0.78f), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
            // The name is centred inside its weighted slot and cut to one ellipsized line; TV form
            // factor gets 11sp, everything else 10sp.
            Text(match.competition, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), color = c.copy(alpha = 0.82f), fontSize = if (formFactor == FormFactor.TV) 11.sp else 10.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Keeps a fixed 42dp empty at the right end, so the competition text never reaches the
            // card's right edge.
            Spacer(Modifier.width(42.dp))
        }
        // The two weighted team columns split the width left after the fixed centre column, e.g. a
        // 300dp card minus 24dp padding minus 82dp leaves 97dp per team when not compact.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Logo is 26dp in compact mode and 30dp otherwise, with the team name as its
                // label.
                ResolvedSportsLogo(url = match.homeLogoUrl, label = match.home, size = if (compact) 26.dp else 30.dp)
                Spacer(Modifier.height(3.dp))
                // Long names wrap to at most two 11sp lines before ellipsizing.
                Text(match.home, color = c, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
            // Centre column is 72dp wide in compact mode and 82dp otherwise.
            Column(modifier = Modifier.width(if (compact) 72.dp else 82.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Shows the score when present; a null score falls back to the kickoff time from
                // `startEpochMs`.
                Text(match.score ?: formatMatchTime(match.startEpochMs), color = c, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
                // The date line is shown whether or not a score exists.
                Text(formatMatchDate(match.startEpochMs), color = c.copy(alpha = 0.85f), fontSize = if (compact) 8.sp else 9.sp, maxLines = 1)
                // The faded "VS" is drawn in every state, below the score or time.
                Text("VS", color = c.copy(alpha = 0.45f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }
            // Mirrors the home column with the away team's logo and name.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                ResolvedSportsLogo(url = match.awayLogoUrl, label = match.away, size = if (compact) 26.dp else 30.dp)
                Spacer(Modifier.height(3.dp))
                Text(match.away, color = c, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
        }
    }
}
