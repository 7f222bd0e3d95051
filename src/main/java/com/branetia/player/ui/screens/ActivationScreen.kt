/*
 * Shows the device-activation screen and drives activation from one polling loop. The loop
 * registers the device with GoldApiClient, then polls its status about every five seconds and
 * reports progress through the statusText/statusColor state that ActivationInfo renders. On
 * activation the returned profiles are stored first. With at most one profile, its source is saved
 * and onActivated fires after a short pause. With several, the loop ends and the screen switches
 * to SubscriptionChooser, whose tap runs the same save-then-callback step in a new coroutine. The
 * layout is side by side or stacked depending on available width, and the QR code encodes a URL
 * built from the device identity.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.R
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.PlaylistProfile
import com.branetia.player.ui.data.PlaylistProfilesStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.network.DeviceActivationStatus
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.QrCode
import com.branetia.player.ui.util.deviceIdentity
import com.branetia.player.ui.util.markDeviceRecoveryBound
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URLEncoder

@Composable
fun ActivationScreen(formFactor: FormFactor, onActivated: () -> Unit) {
    val context = LocalContext.current

    // The identity is read once and remembered, so the id and key stay stable across
    // recompositions and the LaunchedEffect keys below do not restart the loop.
    val identity = remember { deviceIdentity(context) }
    // The id and key are URL-encoded so characters such as '+' or '&' in the key cannot break the
    // query string the QR code carries.
    val activationUrl = "https://api.activation.example/v1/migration/start.php?device=${
        URLEncoder.encode(identity.deviceId, "UTF-8")
    }&key=${URLEncoder.encode(identity.key, "UTF-8")}"
    val isTv = formFactor == FormFactor.TV

    // The status text and color are written by the polling loop and by the chooser callback;
    // ActivationInfo only reads them.
    var statusText by remember { mutableStateOf("Connecting to Gold API…") }
    var statusColor by remember { mutableStateOf(GoldYellow) }
    // This list is set only when the server reports more than one profile. Once it is non-empty,
    // the whole screen is replaced by the chooser.
    var pendingProfiles by remember { mutableStateOf(listOf<PlaylistProfile>()) }
    // onChoose runs outside composition, so the chooser's click handler needs this scope to launch
    // its save coroutine.
    val scope = rememberCoroutineScope()

    // تسجيل الجهاز تلقائيًا لمرة واحدة ثم مراقبة حالة التفعيل.
    LaunchedEffect(identity.deviceId, identity.key) {
        val platform = if (isTv) "android_tv" else "android"
        // This flag is local to the effect run, so registration happens once per run. Only a "not
        // found" status error resets it, which makes the next iteration register again.
        var registered = false

        while (true) {
            // لا يُنشأ معرف جديد إطلاقاً عند فشل الشبكة/التخزين الآمن.
            // نوقف الأخطاء مؤقتاً ونعيد المحاولة بنفس الهوية حتى يعود التخزين.
            if (identity.key.isBlank()) {
                // While the key is blank the loop stays here and re-checks every 5 s; no
                // registration or status call is made.
                statusText = "Secure device storage unavailable • restart the device"
                statusColor = GoldMuted
                delay(5_000)
                continue
            }
            if (!registered) {
                // registerDevice returns a Result. A success carrying true also marks the device
                // as recovery-bound; a success carrying false counts as a plain registration.
                val registration = GoldApiClient.registerDevice(
                    identity.deviceId,
                    identity.key,
                    platform,
                    "1.2.0-beta18.2.36-remote-maintenance-rc",
                    identity.recoveryProof,
                    identity.previousKey,
                    identity.identityProof
                )
                if (registration.isSuccess) {
                    if (registration.getOrDefault(false)) markDeviceRecoveryBound(context)
                    registered = true
                    statusText = "Registered • waiting for activation…"
                    statusColor = GoldYellow
                } else {
                    // The failure message is cut to 90 characters so a long error cannot flood the
                    // status line. For example, a 200-character message shows only its first 90
                    // after "Registration retrying • ". A null or blank message gives the plain
                    // retry text.
                    val reason = registration.exceptionOrNull()?.message?.take(90) ?: ""
                    statusText = if (reason.isBlank()) "Registration retrying…" else "Registration retrying • $reason"
                    statusColor = GoldMuted
                    delay(5_000)
                    // continue skips the status poll, so the status is never queried before a
                    // registration has succeeded.
                    continue
                }
            }

            // Each branch ends in a delay (the poll interval), a continue or a return that ends
            // the effect, so the loop never spins without pausing.
            when (val status = GoldApiClient.deviceStatus(identity.deviceId, identity.key)) {
                DeviceActivationStatus.Waiting -> {
                    // تنظيف عند فقدان التفعيل (انتهاء/إلغاء) أو تبديل الحساب.
                    if (ActivationStore.isActivated(context)) {
                        ActivationStore.clear(context)
                        ContentRepository.clearCacheAsync(context)
                    }
                    statusText = "Waiting for activation…"
                    statusColor = GoldYellow
                    delay(5_000)
                }
                is DeviceActivationStatus.Activated -> {
                    // حفظ المشتركات المدعومة أولاً.
                    val profilesSaved = PlaylistProfilesStore.save(context, status.profiles)
                    if (profilesSaved.isFailure) {
                        statusText = "Secure storage error • subscriptions not saved"
                        statusColor = GoldMuted
                        delay(5_000)
                        continue
                    }
                    // Only a count above one leads to the chooser. With zero or one profile, the
                    // code falls through and saves status.source directly.
                    if (status.profiles.size > 1) {
                        // عدة مشتركات: نعرض اختيار المشترك ثم ندخل بعد اختياره.
                        pendingProfiles = status.profiles
                        statusText = "Choose a subscription to continue"
                        statusColor = GoldYellow
                        // This return ends the polling loop for good; from here only the chooser's
                        // onChoose can complete activation.
                        return@LaunchedEffect
                    }
                    // مشترك واحد: نفعّل مباشرة
                    val saved = ActivationStore.saveActivated(context, status.source)
                    if (saved.isFailure) {
                        statusText = "Secure storage error • activation not saved"
                        statusColor = GoldMuted
                        delay(5_000)
                        continue
                    }
                    if (saved.getOrDefault(false)) ContentRepository.clearCacheAsync(context)
                    statusText = "Activated ✓"
                    statusColor = Color(0xFF50D890)
                    // The 450 ms pause lets the green "Activated ✓" status render before
                    // onActivated moves away from this screen.
                    delay(450)
                    onActivated()
                    return@LaunchedEffect
                }
                is DeviceActivationStatus.Error -> {
                    // السيرفر لم يعد يعرف هذا الجهاز: نعيد تسجيله.
                    if (status.message.contains("not found", ignoreCase = true)) {
                        registered = false
                    }
                    statusText = "Gold API • " + status.message.take(90)
                    statusColor = GoldMuted
                    delay(5_000)
                }
            }
        }
    }

    // BoxWithConstraints supplies maxWidth for the layout choice below. The padding modifier
    // shrinks those constraints, so maxWidth excludes the padding.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(GoldBackground)
            .padding(horizontal = if (isTv) 72.dp else 28.dp, vertical = if (isTv) 48.dp else 28.dp)
    ) {
        // شاشة اختيار المشترك (بعد نجاح التفعيل بعدة مشتركات)
        if (pendingProfiles.isNotEmpty()) {
            // The chooser replaces the activation layout while pendingProfiles is non-empty.
            SubscriptionChooser(
                profiles = pendingProfiles,
                formFactor = formFactor,
                onChoose = { profile ->
                    scope.launch {
                        // This mirrors the single-profile save path, except that a failure just
                        // ends the coroutine. The chooser stays on screen, so another tap retries.
                        val saved = ActivationStore.saveActivated(context, profile.source)
                        if (saved.isFailure) {
                            statusText = "Secure storage error • activation not saved"
                            statusColor = GoldMuted
                            return@launch
                        }
                        if (saved.getOrDefault(false)) ContentRepository.clearCacheAsync(context)
                        statusText = "Activated ✓"
                        statusColor = Color(0xFF50D890)
                        delay(450)
                        onActivated()
                    }
                }
            )
            // The early return stops the activation layout from also composing under the chooser.
            return@BoxWithConstraints
        }
        // Worked example: a TV 960 dp wide minus 144 dp horizontal padding leaves 816 dp, which
        // chooses the Row. A 411 dp phone minus 56 dp leaves 355 dp, which chooses the stacked
        // Column.
        val wideLayout = maxWidth >= 760.dp

        if (wideLayout) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(56.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the info panel all the width left after the fixed-size QR card
                // and the 56 dp gap.
                ActivationInfo(
                    modifier = Modifier.weight(1f),
                    formFactor = formFactor,
                    deviceId = identity.deviceId,
                    key = identity.displayKey,
                    statusText = statusText,
                    statusColor = statusColor
                )
                // In the wide layout the QR card is 300 dp on TV and 240 dp otherwise.
                QrCard(activationUrl, size = if (isTv) 300.dp else 240.dp)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ActivationInfo(
                    modifier = Modifier.fillMaxWidth(),
                    formFactor = formFactor,
                    deviceId = identity.deviceId,
                    key = identity.displayKey,
                    statusText = statusText,
                    statusColor = statusColor
                )
                Spacer(Modifier.height(24.dp))
                // The stacked layout uses a smaller 220 dp QR card regardless of form factor.
                QrCard(activationUrl, size = 220.dp)
            }
        }
    }
}

/** شاشة اختيار المشترك بعد تفعيل حساب يحوي عدة مشتركات. */
@Composable
private fun SubscriptionChooser(
    profiles: List<PlaylistProfile>,
    formFactor: FormFactor,
    onChoose: (PlaylistProfile) -> Unit
) {
    val isTv = formFactor == FormFactor.TV
    // أول عنصر ينال التركيز تلقائيًا على التلفاز ليبدأ الاختيار بالريموت فوراً
    val firstFocus = remember { FocusRequester() }

    // The 120 ms delay gives the LazyColumn time to compose its first row and attach firstFocus.
    // runCatching absorbs the IllegalStateException that requestFocus throws if the requester is
    // still unattached. The effect is keyed on profiles, so a new list retries the focus request.
    LaunchedEffect(profiles) {
        if (isTv && profiles.isNotEmpty()) {
            delay(120)
            runCatching { firstFocus.requestFocus() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (isTv) 56.dp else 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This 0.25 weight and the list's weight of 1 split the leftover height 1:4, so the list
        // gets 80% of the free space and the top gap 20%.
        Spacer(Modifier.weight(0.25f))
        Image(
            painter = painterResource(R.drawable.gold_logo),
            contentDescription = "Gold App KW",
            modifier = Modifier.size(if (isTv) 78.dp else 60.dp)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "CHOOSE YOUR SUBSCRIPTION",
            color = Color.White,
            fontSize = if (isTv) 30.sp else 23.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "This device has ${profiles.size} active subscriptions",
            color = GoldMuted,
            fontSize = if (isTv) 16.sp else 14.sp
        )
        Spacer(Modifier.height(20.dp))

        // widthIn caps rows at 720 dp on wide screens. The weight bounds the list's height, so it
        // scrolls instead of pushing the footer text off screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 720.dp)
                .weight(1f),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            itemsIndexed(profiles) { index, profile ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier)
                        .background(GoldSurface, RoundedCornerShape(14.dp))
                        .clickable { onChoose(profile) }
                        .padding(horizontal = 18.dp, vertical = if (isTv) 18.dp else 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        profile.name,
                        color = Color.White,
                        fontSize = if (isTv) 18.sp else 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Text(
            "You can switch subscriptions later from Settings",
            color = GoldMuted,
            fontSize = if (isTv) 14.sp else 12.sp
        )
        Spacer(Modifier.height(if (isTv) 20.dp else 8.dp))
    }
}

/**
 * Renders the branding, instructions, device id/key rows and the live status passed in from
 * ActivationScreen. It keeps no state of its own and recomposes whenever the status arguments
 * change.
 */
@Composable
private fun ActivationInfo(
    modifier: Modifier,
    formFactor: FormFactor,
    deviceId: String,
    key: String,
    statusText: String,
    statusColor: Color
) { val isTv = formFactor == FormFactor.TV
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.gold_logo),
                contentDescription = "Gold App KW",
                modifier = Modifier.size(if (isTv) 84.dp else 64.dp)
            )
            Spacer(Modifier.width(16.dp))
            Column {
                Text(
                    "GOLD APP KW",
                    color = Color.White,
                    fontSize = if (isTv) 32.sp else 26.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Media Player",
                    color = GoldMuted,
                    fontSize = if (isTv) 18.sp else 15.sp
                )
            }
        }

        Spacer(Modifier.height(if (isTv) 40.dp else 26.dp))
        Text(
            "ACTIVATE YOUR DEVICE",
            color = Color.White,
            fontSize = if (isTv) 30.sp else 24.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text("Scan the QR code or visit activation.example/activate", color = GoldMuted)

        Spacer(Modifier.height(22.dp))
        DeviceRow("Device ID", deviceId)
        Spacer(Modifier.height(10.dp))
        // The value shown is the displayKey passed by the caller, not the raw key used in the
        // activation URL.
        DeviceRow("Device Key", key)

        Spacer(Modifier.height(14.dp))
        Text(
            statusText,
            color = statusColor,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(22.dp))
    }
}

@Composable
private fun DeviceRow(label: String, value: String) {
    // SpaceBetween pins the label to the start and the value to the end of the full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GoldSurface, RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = GoldMuted)
        Text(value, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun QrCard(url: String, size: Dp) {
    // The white rounded background with 14 dp inner padding gives the code a light margin. For
    // example, a 300 dp card draws the code in 272 dp.
    Box(
        modifier = Modifier
            .size(size)
            .background(Color.White, RoundedCornerShape(22.dp))
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        QrCode(url, Modifier.fillMaxSize())
    }
}
