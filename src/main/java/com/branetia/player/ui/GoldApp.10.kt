package com.branetia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldYellow

/**
 * Full-screen notice whose only control calls onBack; leaving the screen is up to the caller. The
 * message is shown as given, so the caller supplies the text.
 */
@Composable
private fun GoldModuleMaintenanceScreen(message: String, onBack: () -> Unit) { Column(Modifier.fillMaxSize().background(GoldBackground).padding(36.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { Text("GOLD APP KW", color = GoldYellow, fontSize = 30.sp, fontWeight = FontWeight.Black); Spacer(Modifier.height(20.dp)); Text(message, color = Color.White, fontSize = 24.sp); Spacer(Modifier.height(24.dp)); TextButton(onClick = onBack) { Text("عودة") } } }

/**
 * Adds no dismiss logic of its own: onDismiss decides what closing the dialog does.
 */
@Composable
private fun RenewalDialogDismissButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss) { Text("إغلاق") }
