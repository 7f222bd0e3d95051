/*
 * Shows a dialog where this device can create a short link code, or enter a code from another
 * device, to join a shared cloud resume profile, and where a linked device can ask for a fresh
 * pull. All network and storage work goes through CloudResumeStore, and the composable keeps only
 * view state: the loading flag, link status, device count, profile id, codes, message and error. A
 * refresh step reloads the profile and re-reads the link status when the dialog opens and after
 * every action. Each action button ignores clicks while loading is true, then runs its store calls
 * in the remembered coroutine scope. Every visible string is picked in English or Arabic through
 * tr.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.currentFormFactor
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.deviceIdentity
import kotlinx.coroutines.launch

@Composable
fun CloudResumeDialog(
    arabicUi: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val form = currentFormFactor()
    // Keyed on context so deviceIdentity runs once per context rather than on every recomposition.
    // Its deviceId and key are passed to every create, join and pull call below.
    val identity = remember(context) { deviceIdentity(context) }
    val scope = rememberCoroutineScope()
    // Starts true, so the status reads "Checking…" and all buttons are blocked until the first
    // refresh completes.
    val loading = remember { mutableStateOf(true) }
    // These three are seeded synchronously from the store, so cached link state is ready before
    // the network refresh updates it.
    val linked = remember { mutableStateOf(CloudResumeStore.isLinked(context)) }
    val deviceCount = remember { mutableStateOf(CloudResumeStore.linkedDeviceCount(context)) }
    val profileId = remember { mutableStateOf(CloudResumeStore.profileId(context)) }
    val linkCode = remember { mutableStateOf("") }
    // Zero means no known expiry. The "about 10 minutes" hint appears only when this is positive,
    // and the timestamp itself is never shown.
    val codeExpiry = remember { mutableStateOf(0L) }
    val joinCode = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }

    // Sets loading, awaits the store's profile refresh, then re-reads link state, device count and
    // profile id from the store. Callers that clear loading after calling it repeat work this
    // function already does.
    suspend fun refresh() {
        loading.value = true
        CloudResumeStore.refreshProfile(context)
        linked.value = CloudResumeStore.isLinked(context)
        deviceCount.value = CloudResumeStore.linkedDeviceCount(context)
        profileId.value = CloudResumeStore.profileId(context)
        loading.value = false
    }

    // Keyed on Unit, so it runs once when the dialog enters composition. Leaving composition
    // cancels it along with the remembered scope.
    LaunchedEffect(Unit) { refresh() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr(arabicUi, "Close", "إغلاق")) } },
        title = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(tr(arabicUi, "Cloud Resume", "المتابعة السحابية"), fontWeight = FontWeight.Black)
                Text(
                    tr(arabicUi, "Link devices even when their subscriptions are different", "اربط أكثر من جهاز حتى لو الاشتراكات مختلفة"),
                    color = GoldMuted,
                    fontSize = 12.sp,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = if (form == FormFactor.TV) 520.dp else 620.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    when {
                        // Loading is tested first, so during any action the status line hides the
                        // link state. The color below still follows linked alone.
                        loading.value -> tr(arabicUi, "Checking…", "جاري الفحص…")
                        linked.value -> tr(arabicUi, "Connected • ${deviceCount.value} device(s)", "مربوط • ${deviceCount.value} جهاز")
                        else -> tr(arabicUi, "Not linked", "غير مربوط")
                    },
                    color = if (linked.value) GoldYellow else androidx.compose.ui.graphics.Color.White,
                    fontWeight = FontWeight.Bold,
                )
                if (linked.value && profileId.value.isNotBlank()) {
                    // Shows at most the first 8 characters, uppercased; an id shorter than 8 is
                    // shown whole.
                    Text("Sync ID • ${profileId.value.take(8).uppercase()}", color = GoldMuted, fontSize = 11.sp)
                }
                Text(
                    tr(
                        arabicUi,
                        "Option 1: create a code here. Option 2: enter a code from another device. Both options work on TV and mobile.",
                        "الخيار 1: أنشئ كود من هذا الجهاز. الخيار 2: اكتب كود من جهاز ثاني. الخيارين متوفرين بالتلفزيون والتلفون.",
                    ),
                    color = GoldMuted,
                    fontSize = 12.sp,
                )
                FocusSurface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    formFactor = form,
                    onClick = {
                        if (loading.value) return@FocusSurface
                        scope.launch {
                            loading.value = true
                            error.value = ""
                            message.value = ""
                            // Yields null on failure, or a pair of the code and its expiry value.
                            val result = CloudResumeStore.createLinkCode(context, identity.deviceId, identity.key)
                            if (result == null) {
                                // Clears any earlier code so a failed attempt never leaves an old
                                // code on screen.
                                linkCode.value = ""
                                codeExpiry.value = 0L
                                error.value = tr(arabicUi, "Could not create a link code. Try again.", "تعذر إنشاء كود الربط. حاول مرة أخرى.")
                            } else {
                                linkCode.value = result.first
                                codeExpiry.value = result.second
                                message.value = tr(arabicUi, "Code created on this device.", "تم إنشاء الكود على هذا الجهاز.")
                            }
                            // Re-reads link status after creating a code, and refresh itself
                            // already sets loading to false.
                            refresh()
                            loading.value = false
                        }
                    },
                    normalColor = GoldSurface,
                    focusedColor = GoldYellow,
                    normalTextColor = androidx.compose.ui.graphics.Color.White,
                    focusedTextColor = androidx.compose.ui.graphics.Color.Black,
                    scaleOnFocus = 1.01f,
                    content = { Text(tr(arabicUi, "Create code on this device", "إنشاء كود من هذا الجهاز")) },
                )
                // The large code text appears only after a successful create, and disappears again
                // once this device joins with another code.
                if (linkCode.value.isNotBlank()) {
                    Text(linkCode.value, color = GoldYellow, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    if (codeExpiry.value > 0L) {
                        Text(
                            tr(arabicUi, "Valid for about 10 minutes", "صالح تقريبًا 10 دقائق"),
                            color = GoldMuted,
                            fontSize = 11.sp,
                        )
                    }
                }
                OutlinedTextField(
                    value = joinCode.value,
                    onValueChange = { joinCode.value = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(arabicUi, "Code from another device", "كود من جهاز ثاني")) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                    ),
                    singleLine = true,
                )
                // A tap is ignored silently while loading or when the code has fewer than 6
                // characters, so a 5-character entry does nothing.
                FocusSurface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    formFactor = form,
                    onClick = {
                        if (loading.value || joinCode.value.length < 6) return@FocusSurface
                        scope.launch {
                            loading.value = true
                            // Only the error is cleared here, so a message from an earlier action
                            // can stay visible beside a new failure.
                            error.value = ""
                            // Returns true only when the store reports that this device joined the
                            // profile for the entered code.
                            val linkedNow = CloudResumeStore.joinWithCode(context, identity.deviceId, identity.key, joinCode.value)
                            if (linkedNow) {
                                message.value = tr(arabicUi, "This device is now linked. Saved items synced where possible.", "تم ربط هذا الجهاز. تمت مزامنة العناصر التي يمكن نقلها.")
                                // Clears both the typed code and any code this device created,
                                // since a created code no longer matters once the device has
                                // joined.
                                joinCode.value = ""
                                linkCode.value = ""
                            } else {
                                // On failure the typed code is kept so the user can correct it and
                                // retry.
                                error.value = tr(arabicUi, "Code is expired, invalid, or could not be used.", "الكود منتهي أو غير صحيح أو تعذر استخدامه.")
                            }
                            refresh()
                            loading.value = false
                        }
                    },
                    normalColor = GoldSurface,
                    focusedColor = GoldYellow,
                    normalTextColor = androidx.compose.ui.graphics.Color.White,
                    focusedTextColor = androidx.compose.ui.graphics.Color.Black,
                    scaleOnFocus = 1.01f,
                    content = { Text(tr(arabicUi, "Link this device", "ربط هذا الجهاز")) },
                )
                // Offered only while linked. After an unlink found by refresh, the button
                // disappears on the next recomposition.
                if (linked.value) {
                    FocusSurface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp),
                        formFactor = form,
                        onClick = {
                            if (loading.value) return@FocusSurface
                            scope.launch {
                                loading.value = true
                                error.value = ""
                                // Any result from the pull is ignored, so the message below
                                // appears whether or not anything changed.
                                CloudResumeStore.manualPull(context, identity.deviceId, identity.key)
                                message.value = tr(arabicUi, "Cloud items were checked again.", "تمت إعادة فحص العناصر السحابية.")
                                refresh()
                                loading.value = false
                            }
                        },
                        normalColor = androidx.compose.ui.graphics.Color(0xFF3B1C1C),
                        focusedColor = androidx.compose.ui.graphics.Color(0xFFFF8A8A),
                        normalTextColor = androidx.compose.ui.graphics.Color(0xFFFFB3B3),
                        focusedTextColor = androidx.compose.ui.graphics.Color.Black,
                        scaleOnFocus = 1.01f,
                        content = { Text(tr(arabicUi, "Check now", "فحص الآن")) },
                    )
                }
                // The message and the error are separate states, so both can show at once; only
                // create clears both first.
                if (message.value.isNotBlank()) {
                    Text(message.value, color = androidx.compose.ui.graphics.Color.White, fontSize = 12.sp)
                }
                if (error.value.isNotBlank()) {
                    Text(error.value, color = androidx.compose.ui.graphics.Color(0xFFFF8A8A), fontSize = 12.sp)
                }
            }
        },
    )
}

/**
 * Returns the Arabic text when arabicUi is true, otherwise the English text. It is internal, so
 * other files in the module can share it.
 */
internal fun tr(arabicUi: Boolean, en: String, ar: String): String = if (arabicUi) ar else en
