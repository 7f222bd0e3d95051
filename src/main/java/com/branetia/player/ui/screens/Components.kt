/*
 * Reusable Compose building blocks for the player's screens: a focusable surface, the header
 * actions and section titles built on it, tone-coloured banners, a page scaffold, team logos, a
 * dialog and a stat pill. FocusSurface keeps its own focus state and uses it to pick colours and
 * scale. On TV it also turns DPAD key-downs into caller callbacks through dpadHandle. HeaderAction
 * wraps FocusSurface, and SectionTitle places a HeaderAction. ResolvedSportsLogo tries a bundled
 * flag from nationalTeamFlagResource first, then fills a missing URL from GoldApiClient, and
 * finally hands off to SportsLogo, which shows RemoteImage or initials.
 */
package com.branetia.player.ui.screens

import android.view.KeyEvent
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branetia.player.R
import com.branetia.player.ui.data.BannerTone
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.device.goldAction
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldBlue
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldRed
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldSurface2
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.deviceIdentity

import java.util.Locale

/**
 * The surface is highlighted when it is focused on TV, or when selected on any form factor, and
 * the same test picks the text colour passed to content. For example, a focused, unselected
 * surface on a phone keeps normalColor, normalTextColor and scale 1f. Each DPAD direction accepts
 * either a Boolean "handled" callback or a Unit callback; dpadHandle decides which one applies.
 */
@Composable
fun FocusSurface(
    modifier: Modifier = Modifier,
    formFactor: FormFactor,
    onClick: () -> Unit,
    normalColor: Color = GoldSurface,
    focusedColor: Color = GoldYellow,
    normalTextColor: Color = Color.White,
    focusedTextColor: Color = Color.Black,
    cornerRadius: Int = 14,
    scaleOnFocus: Float = 1.035f,
    onFocusChange: (Boolean) -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    onDpadLeft: (() -> Unit)? = null,
    onDpadRight: (() -> Unit)? = null,
    onDpadUp: (() -> Unit)? = null,
    onDpadDown: (() -> Unit)? = null,
    onDpadLeftHandled: (() -> Boolean)? = null,
    onDpadRightHandled: (() -> Boolean)? = null,
    onDpadUpHandled: (() -> Boolean)? = null,
    onDpadDownHandled: (() -> Boolean)? = null,
    selected: Boolean = false,
    autoRequestFocus: Boolean = false,
    content: @Composable (Color) -> Unit,
) {
    // Set only by onFocusChanged; it drives the scale, the background and the content colour.
    var isFocused by remember { mutableStateOf(false) }
    val isTv = formFactor == FormFactor.TV
    val focusRequester = remember { FocusRequester() }
    // Keyed on the flag, so focus is requested again each time autoRequestFocus turns true. Any
    // exception from requestFocus, such as when the requester is not attached yet, is swallowed.
    LaunchedEffect(autoRequestFocus) { if (autoRequestFocus) runCatching { focusRequester.requestFocus() } }
    // Scale comes before background in the chain, so the rounded background grows with the focused
    // surface.
    Box(
            modifier
            .focusRequester(focusRequester)
            .scale(if (isFocused && isTv) scaleOnFocus else 1f)
            .background(
                color = if ((isFocused && isTv) || selected) focusedColor else normalColor,
                shape = RoundedCornerShape(cornerRadius.dp),
            )
            .onFocusChanged { state ->
                isFocused = state.isFocused
                // Callers are told about every change, losing focus included, not just gaining it.
                onFocusChange(state.isFocused)
            }
            .onPreviewKeyEvent { event ->
                // TV-only DPAD routing; on other form factors the event passes through.
                val nativeEvent = event.nativeKeyEvent
                // Off TV, and for key-up or other actions, false is returned so the event keeps
                // going to normal focus handling.
                if (!isTv || nativeEvent.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // True consumes the key, so focus does not move in that direction; false lets
                // default focus traversal go ahead.
                when (nativeEvent.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> dpadHandle(onDpadUpHandled, onDpadUp)
                    KeyEvent.KEYCODE_DPAD_DOWN -> dpadHandle(onDpadDownHandled, onDpadDown)
                    KeyEvent.KEYCODE_DPAD_LEFT -> dpadHandle(onDpadLeftHandled, onDpadLeft)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> dpadHandle(onDpadRightHandled, onDpadRight)
                    else -> false
                }
            }
            .goldAction(formFactor, onClick, onLongClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Uses the same focused-or-selected test as the background, so text and background always
        // switch together.
        content(if ((isFocused && isTv) || selected) focusedTextColor else normalTextColor)
    }
}

/**
 * An explicit callback wins and its own result is returned, even when a Unit callback is also
 * given. A Unit callback counts as handled once it returns. A throw from either callback gives
 * false, as do two nulls, so the key falls back to default focus movement.
 */
private fun dpadHandle(explicit: (() -> Boolean)?, legacy: (() -> Unit)?): Boolean {
    if (explicit != null) return runCatching { explicit() }.getOrDefault(false)
    if (legacy != null) return runCatching { legacy(); true }.getOrDefault(false)
    return false
}

/**
 * A transparent button that turns yellow with black text only while focused on TV. It passes only
 * the Unit DPAD callbacks, so any direction the caller supplies is always consumed.
 */
@Composable
fun HeaderAction(
    label: String,
    formFactor: FormFactor,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onDpadLeft: (() -> Unit)? = null,
    onDpadRight: (() -> Unit)? = null,
    onDpadUp: (() -> Unit)? = null,
    onDpadDown: (() -> Unit)? = null,
) {
    FocusSurface(
        modifier = modifier,
        formFactor = formFactor,
        onClick = onClick,
        normalColor = Color.Transparent,
        focusedColor = GoldYellow,
        normalTextColor = GoldMuted,
        focusedTextColor = Color.Black,
        cornerRadius = 10,
        onDpadLeft = onDpadLeft,
        onDpadRight = onDpadRight,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
    ) { color ->
        Text(
            text = label,
            color = color,
            fontSize = if (formFactor == FormFactor.TV) 13.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}

/**
 * Title on the left and an optional action pushed to the right edge by SpaceBetween.
 */
@Composable
fun SectionTitle(title: String, action: String? = null, formFactor: FormFactor, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = Color.White,
            fontSize = if (formFactor == FormFactor.TV) 16.sp else 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // Both a label and a callback are required; with only one of them, just the title is
        // drawn.
        if (action != null && onAction != null) {
            HeaderAction(
                label = action,
                formFactor = formFactor,
                onClick = onAction,
            )
        }
    }
}

/**
 * The tone picks a dark background and a brighter stripe colour, and the stripe colour is reused
 * for the title text. Sizes come in three tiers: expanded TV, TV, and everything else.
 * expandedForMessages has no effect off TV, so a phone always gets 13dp padding, a 12sp title and
 * a one-line message.
 */
@Composable
fun AnnouncementBanner(
    title: String,
    message: String,
    tone: BannerTone,
    formFactor: FormFactor,
    expandedForMessages: Boolean = false,
) {
    val bg = when (tone) {
        BannerTone.ERROR -> Color(0xFF4D1717)
        BannerTone.WARNING -> Color(0xFF4B3510)
        BannerTone.PROMO -> Color(0xFF3D3311)
        BannerTone.INFO -> Color(0xFF142F43)
    }
    val stripe = when (tone) {
        BannerTone.ERROR -> GoldRed
        BannerTone.WARNING -> Color(0xFFFFB84D)
        BannerTone.PROMO -> GoldYellow
        BannerTone.INFO -> GoldBlue
    }
    // True only when both conditions hold; each size below checks this before the plain TV case.
    val tvMessageExpanded = formFactor == FormFactor.TV && expandedForMessages
    val isTv = formFactor == FormFactor.TV
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(14.dp))
            .padding(
                horizontal = when {
                    tvMessageExpanded -> 22.dp
                    isTv -> 16.dp
                    else -> 13.dp
                },
                vertical = when {
                    tvMessageExpanded -> 20.dp
                    isTv -> 16.dp
                    else -> 13.dp
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Vertical accent bar; the 99dp radius is larger than its 4–5dp width, which gives it
        // fully rounded ends.
        Box(
            Modifier
                .width(if (tvMessageExpanded) 5.dp else 4.dp)
                .height(if (tvMessageExpanded) 58.dp else 38.dp)
                .background(stripe, RoundedCornerShape(99.dp)),
        )
        Spacer(Modifier.width(if (tvMessageExpanded) 16.dp else 12.dp))
        Column {
            Text(
                title,
                color = stripe,
                fontSize = when {
                    tvMessageExpanded -> 20.sp
                    isTv -> 14.sp
                    else -> 12.sp
                },
                fontWeight = FontWeight.Bold,
            )
            // A zero-height spacer in the compact case keeps the same children in both layouts.
            Spacer(Modifier.height(if (tvMessageExpanded) 4.dp else 0.dp))
            // The message is cut with an ellipsis after three lines when expanded and after one
            // line otherwise.
            Text(
                message,
                color = Color.White,
                fontSize = when {
                    tvMessageExpanded -> 18.sp
                    isTv -> 14.sp
                    else -> 12.sp
                },
                lineHeight = if (tvMessageExpanded) 24.sp else 18.sp,
                maxLines = if (tvMessageExpanded) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Full-screen column on the app background, with a title and subtitle header above the caller's
 * content. On TV, BACK key-downs are routed to onBack.
 */
@Composable
fun ScreenScaffold(
    title: String,
    subtitle: String,
    formFactor: FormFactor,
    backLabel: String,
    onBack: () -> Unit,
    /** Space between the title block and page content. */
    contentTopSpacing: Dp = 20.dp,
    /** When false, hides the header and drops the scaffold padding; back keys stay active. */
    showHeader: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val isTv = formFactor == FormFactor.TV
    Column(
        Modifier
            .fillMaxSize()
            .background(GoldBackground)
            .onPreviewKeyEvent { key ->
                val native = key.nativeKeyEvent
                // repeatCount == 0 means holding BACK calls onBack once, not once per repeat.
                // Because this is a preview handler on the column, it runs only while focus is
                // inside the scaffold. Returning true keeps the key from reaching the focused
                // child.
                if (isTv && native.keyCode == KeyEvent.KEYCODE_BACK && native.action == KeyEvent.ACTION_DOWN && native.repeatCount == 0) {
                    onBack()
                    true
                } else {
                    false
                }
            }
            .padding(
                horizontal = if (!showHeader) 0.dp else if (isTv) 54.dp else 24.dp,
                vertical = if (!showHeader) 0.dp else if (isTv) 30.dp else 20.dp,
            ),
    ) {
        // Without the header, both the title block and contentTopSpacing are dropped and the
        // padding is 0, so content reaches the screen edges.
        if (showHeader) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title column take all the row's width.
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = if (isTv) 28.sp else 22.sp, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = GoldMuted, fontSize = if (isTv) 14.sp else 12.sp)
                }
            }
            Spacer(Modifier.height(contentTopSpacing))
        }
        content()
    }
}

/**
 * Round logo that shows the image at url, or initials when url is null or blank. The circle's tint
 * also changes with which of the two is shown.
 */
@Composable
fun SportsLogo(
    url: String?,
    label: String,
    size: Dp = 28.dp,
) {
    // Takes the first letter of up to two words split on space, hyphen and underscore. "Real
    // Madrid" gives "RM" and "Al-Nassr_FC" gives "AN". When nothing is left, it falls back to the
    // label's first character, upper-cased. It is recomputed only when label changes.
    val fallback = remember(label) {
        label
            .split(' ', '-', '_')
            .filter(String::isNotBlank)
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifBlank { label.take(1).uppercase(Locale.ROOT) }
    }
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (url.isNullOrBlank()) GoldYellow.copy(alpha = 0.14f) else Color(0xFF222229)),
        contentAlignment = Alignment.Center,
    ) {
        if (url.isNullOrBlank()) {
            // The text scales with the circle: at the default 28dp it is 28 × 0.32 = 8.96sp.
            Text(fallback, color = GoldYellow, fontSize = (size.value * 0.32f).sp, fontWeight = FontWeight.Black)
        } else {
            RemoteImage(
                url = url,
                placeholder = label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                targetLongEdge = 128,
                cacheClass = ArtworkCacheClass.LOGO,
            )
        }
    }
}

/**
 * The label is lower-cased, each run of characters that are not letters or digits becomes one
 * space, and the ends are trimmed, so "Saudi-Arabia!" becomes "saudi arabia". English names must
 * match exactly or appear as "<country> national". The Arabic names may appear anywhere in the
 * label. Branches are tested top to bottom and the first match wins; no match returns null.
 */
@DrawableRes
private fun nationalTeamFlagResource(label: String): Int? {
    val normalized = label
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
    return when {
        normalized == "kuwait" || "kuwait national" in normalized || "الكويت" in normalized ->
            R.drawable.flag_kuwait
        normalized == "saudi arabia" || normalized == "saudi" || normalized == "ksa" ||
            "saudi national" in normalized || "السعودية" in normalized ->
            R.drawable.flag_saudi_arabia
        normalized == "oman" || "oman national" in normalized || "عمان" in normalized ->
            R.drawable.flag_oman
        normalized == "united arab emirates" || normalized == "uae" ||
            "emirates national" in normalized || "الإمارات" in normalized || "الامارات" in normalized ->
            R.drawable.flag_uae
        normalized == "qatar" || "qatar national" in normalized || "قطر" in normalized ->
            R.drawable.flag_qatar
        normalized == "bahrain" || "bahrain national" in normalized || "البحرين" in normalized ->
            R.drawable.flag_bahrain
        normalized == "iraq" || "iraq national" in normalized || "العراق" in normalized ->
            R.drawable.flag_iraq
        normalized == "yemen" || "yemen national" in normalized || "اليمن" in normalized ->
            R.drawable.flag_yemen
        else -> null
    }
}

/**
 * A bundled flag is preferred over any URL. Otherwise the given url is used, and only when it is
 * null or blank is a badge looked up from GoldApiClient. If the lookup yields null, SportsLogo
 * shows initials.
 */
@Composable
fun ResolvedSportsLogo(
    url: String?,
    label: String,
    size: Dp = 28.dp,
) {
    val flagResource = remember(label) {
        nationalTeamFlagResource(label)
    }
    if (flagResource != null) {
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(Color(0xFF222229)),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(flagResource),
                contentDescription = label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Returning early means the network path below is never composed for flagged teams.
        return
    }
    val context = LocalContext.current
    // Computed once per context; its deviceId and key are sent with the artwork lookup.
    val identity = remember(context) { deviceIdentity(context) }
    // Keyed on url and label, so a different team resets to its own url instead of keeping the
    // previous team's result.
    var resolvedUrl by remember(url, label) { mutableStateOf(url) }
    // Runs again when label or url changes. It queries only when there is no usable url, and a
    // null response or a null badgeUrl leaves resolvedUrl empty.
    LaunchedEffect(label, url) {
        if (resolvedUrl.isNullOrBlank()) {
            resolvedUrl = GoldApiClient
                .sportsTeamArtwork(label, identity.deviceId, identity.key)
                ?.badgeUrl
        }
    }
    SportsLogo(resolvedUrl, label, size)
}

/**
 * Both the dismiss button and the dialog's own dismiss request call onDismiss. The dialog stays up
 * until the caller stops composing it. A null body leaves the text area empty.
 */
@Composable
fun GoldDialog(
    title: String,
    body: String? = null,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissLabel) }
        },
        title = { Text(title) },
        text = { if (body != null) Text(body) },
    )
}

/**
 * Rounded label whose 999dp corner radius makes fully pill-shaped ends. With width null it wraps
 * its text; otherwise it uses the fixed width.
 */
@Composable
fun StatPill(
    text: String,
    color: Color = GoldSurface2,
    width: Dp? = null,
) {
    Box(
        Modifier
            .then(if (width != null) Modifier.width(width) else Modifier)
            .background(color, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
