package com.branetia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.R
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.screens.FocusSurface
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.theme.GoldYellow

// Full-screen view for the first source sync: logo, then either the progress
// bar or the failure message with a retry button.
@Composable
private fun InitialSyncScreen(
    formFactor: FormFactor,
    progress: Int,
    stage: String,
    error: String?,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(GoldBackground).padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // TV gets a larger logo, 82dp against 64dp on other form factors.
        Image(
            painter = painterResource(R.drawable.gold_logo),
            contentDescription = "Gold App KW",
            modifier = Modifier.size(if (formFactor == FormFactor.TV) 82.dp else 64.dp)
        )
        Spacer(Modifier.height(14.dp))
        Text("GOLD APP KW", color = GoldYellow, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(28.dp))
        // Only a null error shows the progress view. Any non-null message, even an empty one,
        // switches to the failure branch with the retry button.
        if (error == null) {
            Text("Loading channels, movies and series", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(stage, color = GoldMuted)
            Spacer(Modifier.height(18.dp))
            // A 999dp corner radius is more than half the 12dp height, so Compose clamps it and
            // both the track and the fill draw as pills.
            Box(
                Modifier
                    .width(520.dp)
                    .height(12.dp)
                    .background(Color.White.copy(alpha = .14f), RoundedCornerShape(999.dp))
            ) {
                // The fill width is the clamped fraction of the 520dp track. For example, progress
                // 50 gives 0.5, about 260dp. Values below 0 show an empty bar and values above 100
                // show a full one.
                Box(
                    Modifier
                        .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                        .fillMaxHeight()
                        .background(GoldYellow, RoundedCornerShape(999.dp))
                )
            }
            Spacer(Modifier.height(12.dp))
            // The label uses the unclamped value, so progress 130 still reads "130%" while the bar
            // is full.
            Text("$progress%", color = GoldYellow, fontSize = 30.sp, fontWeight = FontWeight.Black)
        } else {
            Text("Source sync failed", color = GoldRed, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(error, color = GoldMuted)
            Spacer(Modifier.height(18.dp))
            FocusSurface(
                Modifier.width(190.dp).height(54.dp),
                formFactor,
                onClick = onRetry,
                focusedColor = GoldYellow,
                unfocusedColor = Color.White,
                focusedCardColor = Color.Black,
                unfocusedCardColor = Color.Black
            ) { focused ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The label colour follows the focus flag passed into the content lambda, so
                    // it matches the surface's focused and unfocused colours.
                    Text("RETRY", color = if (focused) GoldYellow else Color.White, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
