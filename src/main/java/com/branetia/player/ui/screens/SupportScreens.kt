/*
 * Shows a status screen that joins the server status carried in the remote UI config with a live
 * check of the control API, and lets the user run both checks again. ServerStatusScreen keeps the
 * config, the probe result, the last sync time and a refreshing flag as Compose state. A local
 * refresh function fetches remote home content, then saves and reports any new config through
 * RemoteConfigStore and onConfigUpdated, and then probes the control API. Refresh runs once when
 * the screen opens and again from its button. StatusCard, DiagnosticRow and ActionButton draw the
 * results, with focus highlighting and text sizes that change on the TV form factor.
 */
package com.branetia.player.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.RemoteConfigStore
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.ServerHealth
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.network.ControlApiProbe
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.theme.GoldGreen
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldSurface2
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppStrings
import com.branetia.player.ui.util.deviceIdentity
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * initialConfig only seeds the local copy; any config fetched later is shown here and also passed
 * up through onConfigUpdated, so the caller can keep its own copy current.
 */
@Composable
fun ServerStatusScreen(
    formFactor: FormFactor,
    strings: AppStrings,
    initialConfig: RemoteUiConfig,
    onConfigUpdated: (RemoteUiConfig) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered per context, so deviceIdentity is not called again on each recomposition; its
    // deviceId and key go into both network calls below.
    val identity = remember(context) { deviceIdentity(context) }
    val scope = rememberCoroutineScope()
    // Keyed on initialConfig: if the caller passes a different config, the locally fetched one is
    // dropped and state starts again from the new value.
    var config by remember(initialConfig) { mutableStateOf(initialConfig) }
    // Stays null until the first probe finishes, and the Control API row is hidden until then.
    var probe by remember { mutableStateOf<ControlApiProbe?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Seeded from the store so an earlier sync time shows before this screen's own refresh
    // finishes; a value of zero or less is shown as "Not yet".
    var syncedAt by remember { mutableLongStateOf(RemoteConfigStore.lastSyncedAt(context)) }
    val isArabic = strings.isArabic

    // The refreshing guard stops overlapping runs, for example a button press while the initial
    // refresh is still working. Both calls run in order inside one coroutine, so the probe starts
    // only after the content fetch returns.
    fun refresh() {
        if (refreshing) return
        refreshing = true
        scope.launch {
            val language = if (isArabic) "ar" else "en"
            val remote = GoldApiClient.remoteHomeContent(identity.deviceId, identity.key, language)
            // A null response, or one with no config, leaves the shown config and sync time as
            // they were; the probe below still runs.
            remote?.config?.let {
                config = it
                // The same timestamp is shown and saved, so the screen and the stored value agree.
                syncedAt = System.currentTimeMillis()
                RemoteConfigStore.save(context, it, syncedAt)
                onConfigUpdated(it)
            }
            probe = GoldApiClient.probeControlApi(identity.deviceId, identity.key)
            // Cleared only after both calls, so the button stays disabled for the whole refresh.
            refreshing = false
        }
    }

    // The Unit key runs this once, when the screen enters composition, and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        refresh()
    }

    val status = config.serverStatus
    // This sets only the text; the dot and text colour come from good below.
    val statusLabel = when (status.health) {
        ServerHealth.OPERATIONAL -> if (isArabic) "يعمل بشكل طبيعي" else "Operational"
        ServerHealth.DEGRADED -> if (isArabic) "أداء متأثر" else "Degraded"
        ServerHealth.MAINTENANCE -> if (isArabic) "صيانة" else "Maintenance"
        ServerHealth.OUTAGE -> if (isArabic) "متوقف" else "Outage"
        ServerHealth.UNKNOWN -> if (isArabic) "غير محدد" else "Unknown"
    }
    // An unknown server state still counts as healthy when the control API answered
    val good = when (status.health) {
        ServerHealth.OPERATIONAL -> true
        // Example: health UNKNOWN while the probe is still null gives false and a yellow dot,
        // which turns green once a probe with reachable true arrives.
        ServerHealth.UNKNOWN -> probe?.reachable == true
        else -> false
    }

    ScreenScaffold(
        title = if (isArabic) "حالة السيرفر" else "SERVER STATUS",
        subtitle = if (isArabic) "حالة خدمات Gold والتحكم عن بعد" else "Gold services and remote control health",
        formFactor = formFactor,
        backLabel = strings.back,
        onBack = onBack,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A blank server title falls back to a default in the current language.
            StatusCard(
                title = status.title.ifBlank { if (isArabic) "حالة السيرفر" else "Server Status" },
                value = statusLabel,
                good = good,
            )
            // The message box is left out entirely when the server sends no message text.
            if (status.message.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GoldSurface, RoundedCornerShape(14.dp))
                        .padding(16.dp),
                ) {
                    Text(
                        status.message,
                        color = Color.White,
                        fontSize = if (formFactor == FormFactor.TV) 15.sp else 13.sp,
                    )
                }
            }
            probe?.let {
                DiagnosticRow(
                    label = if (isArabic) "واجهة التحكم" else "Control API",
                    value = if (it.reachable) "${it.latencyMs} ms" else it.detail,
                    formFactor = formFactor,
                )
            }
            DiagnosticRow(
                label = if (isArabic) "آخر تحديث للإعدادات" else "Remote config synced",
                value = if (syncedAt > 0) {
                    // Formatted with the device's default locale and time zone.
                    DateFormat.getDateTimeInstance().format(Date(syncedAt))
                } else {
                    if (isArabic) "لم يتم بعد" else "Not yet"
                },
                formFactor = formFactor,
            )
            Text("FEATURE FLAGS", color = GoldYellow, fontWeight = FontWeight.Bold)
            DiagnosticRow(
                label = "Server Status",
                value = if (config.features.serverStatusEnabled) "ON" else "OFF",
                formFactor = formFactor,
            )
            // Shows the size of ContentRepository.matches as read while this screen composes.
            DiagnosticRow(
                label = "Clean Sports Feed",
                value = "${ContentRepository.matches.size} events cached",
                formFactor = formFactor,
            )
            Spacer(Modifier.height(4.dp))
            // The label and enabled state both follow refreshing, so the button changes its text
            // and ignores presses while a refresh runs.
            ActionButton(
                label = if (refreshing) {
                    if (isArabic) "جاري التحديث…" else "REFRESHING…"
                } else {
                    if (isArabic) "تحديث الحالة" else "REFRESH STATUS"
                },
                formFactor = formFactor,
                enabled = !refreshing,
                onClick = { refresh() },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun StatusCard(title: String, value: String, good: Boolean) {
    // One accent colours both the dot and the value text: green when good, yellow otherwise.
    val accent = if (good) GoldGreen else GoldYellow
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GoldSurface2, RoundedCornerShape(14.dp))
            .padding(18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(12.dp)
                .background(accent, RoundedCornerShape(99.dp)),
        )
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(value, color = accent, fontSize = 13.sp)
        }
    }
}

@Composable
private fun DiagnosticRow(label: String, value: String, formFactor: FormFactor) {
    // Only the TV branch below attaches onFocusChanged, so on other form factors focused stays
    // false and the row is never highlighted.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) GoldSurface2 else GoldSurface, shape)
            .then(if (focused) Modifier.border(1.dp, GoldYellow, shape) else Modifier)
            .then(
                if (formFactor == FormFactor.TV) {
                    Modifier
                        .onFocusChanged { focused = it.isFocused }
                        .focusable()
                } else {
                    Modifier
                },
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = if (focused) GoldYellow else GoldMuted,
            fontSize = if (formFactor == FormFactor.TV) 13.sp else 12.sp,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            color = Color.White,
            fontSize = if (formFactor == FormFactor.TV) 14.sp else 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun ActionButton(
    label: String,
    formFactor: FormFactor,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    FocusSurface(
        modifier = Modifier
            .width(if (formFactor == FormFactor.TV) 240.dp else 210.dp)
            .height(52.dp),
        formFactor = formFactor,
        onClick = { if (enabled) onClick() },
        normalColor = if (enabled) GoldYellow else GoldSurface2,
        focusedColor = if (enabled) Color.White else GoldSurface2,
        normalTextColor = if (enabled) Color.Black else GoldMuted,
        focusedTextColor = Color.Black,
        scaleOnFocus = 1.02f,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // it is the text colour that FocusSurface passes to its content, so the label colour
            // follows the button's focus state.
            Text(label, color = it, fontWeight = FontWeight.Bold)
        }
    }
}
