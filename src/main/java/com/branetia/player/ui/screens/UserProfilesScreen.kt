/*
 * Renders two profile screens backed by UserProfileStore: a picker that shows each stored profile
 * as a card and reports the chosen id, and a management list where tapping a row opens an edit
 * dialog that writes the name and avatar back through the store. Both screens read
 * UserProfileStore.revision and key their remembered profile list on it, so they re-read the store
 * only when revision takes a new value. Layout branches on FormFactor: TV gets a horizontal row of
 * tall cards and larger spacing, and other devices get a vertical list. Labels pass through a
 * local tr helper that picks the Arabic or English string from arabicUi.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.GoldUserProfile
import com.branetia.player.ui.data.UserProfileStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldYellow

/**
 * Shows one card per stored profile and calls onSelect with that profile's id when a card is
 * clicked. It never writes to the store itself, so making the chosen profile active is left to the
 * caller.
 */
@Composable
fun UserProfileSelectionScreen(
    formFactor: FormFactor,
    arabicUi: Boolean,
    onSelect: (String) -> Unit,
) {
    // Picks the label for the current UI language.
    fun tr(en: String, ar: String) = if (arabicUi) ar else en

    val context = LocalContext.current
    val revision = UserProfileStore.revision
    // The list is re-read from the store only when revision differs from the previous composition;
    // otherwise the cached list is reused, so a store change that leaves revision the same is not
    // shown here.
    val profiles = remember(revision) { UserProfileStore.all(context) }
    Box(
        Modifier
            .fillMaxSize()
            .background(GoldBackground),
        contentAlignment = Alignment.Center,
    ) {
        // TV uses wider side padding (70dp against 24dp) because its cards sit side by side in one
        // row instead of stacking.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = if (formFactor == FormFactor.TV) 70.dp else 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                tr("Who's watching?", "من يشاهد؟"),
                color = Color.White,
                fontSize = if (formFactor == FormFactor.TV) 32.sp else 25.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                tr("Choose a profile", "اختر البروفايل"),
                color = GoldMuted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(if (formFactor == FormFactor.TV) 34.dp else 24.dp))
            // On TV each card is a fixed 220dp wide, in one non-scrolling row centered with 18dp
            // gaps. Many profiles can overflow it: five cards need 5×220 + 4×18 = 1172dp, plus
            // 140dp of padding.
            if (formFactor == FormFactor.TV) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keying the remembered click lambda on profile and onSelect keeps the same
                    // instance across recompositions until either one changes, so a new onSelect
                    // is still picked up.
                    profiles.forEach { profile ->
                        ProfileCard(
                            profile = profile,
                            formFactor = formFactor,
                            modifier = Modifier.width(220.dp),
                            onClick = remember(profile, onSelect) { { onSelect(profile.id) } },
                        )
                    }
                }
            } else {
                // Off TV, a plain Column without scrolling stretches each card to full width and
                // stacks the cards with 12dp gaps.
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    profiles.forEach { profile ->
                        ProfileCard(
                            profile = profile,
                            formFactor = formFactor,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = remember(profile, onSelect) { { onSelect(profile.id) } },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one profile inside FocusSurface. On TV the layout is tall and centered (170dp, avatar
 * above name); elsewhere it is short and horizontal (92dp, avatar beside name). The name uses the
 * color c handed to the content lambda and is kept to one line.
 */
@Composable
private fun ProfileCard(
    profile: GoldUserProfile,
    formFactor: FormFactor,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    FocusSurface(
        modifier.height(if (formFactor == FormFactor.TV) 170.dp else 92.dp),
        formFactor,
        onClick,
        GoldSurface,
        GoldYellow,
        Color.White,
        Color.Black,
        16,
        1.03f,
    ) { c ->
        if (formFactor == FormFactor.TV) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The avatar is a string drawn with Text at a large font size, not an image
                // resource.
                Text(profile.avatar, fontSize = 48.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    profile.name,
                    color = c,
                    fontWeight = FontWeight.Black,
                    fontSize = 19.sp,
                    maxLines = 1,
                )
            }
        } else {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(profile.avatar, fontSize = 38.sp)
                Spacer(Modifier.width(16.dp))
                Text(
                    profile.name,
                    color = c,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lists each profile in a scrolling column inside ScreenScaffold, tags the active one, and opens
 * EditProfileDialog for the tapped row. Saving writes through UserProfileStore.update and closes
 * the dialog.
 */
@Composable
fun UserProfileManagementPage(
    formFactor: FormFactor,
    arabicUi: Boolean,
    onBack: () -> Unit,
) {
    // Picks the label for the current UI language.
    fun tr(en: String, ar: String) = if (arabicUi) ar else en

    val context = LocalContext.current
    // Holds the profile being edited, and null means no dialog is shown. A row click sets it;
    // dismiss or save clears it.
    var editing by remember { mutableStateOf<GoldUserProfile?>(null) }
    val revision = UserProfileStore.revision
    val profiles = remember(revision) { UserProfileStore.all(context) }
    // activeId is cached on the same revision key as the list, so the ACTIVE tag refreshes
    // together with the profiles.
    val activeId = remember(revision) { UserProfileStore.activeId(context) }

    ScreenScaffold(
        tr("PROFILES", "البروفايلات"),
        tr("Names and avatars only — the catalog stays shared and fast", "الأسماء والصور فقط — مكتبة المحتوى مشتركة وتبقى سريعة"),
        formFactor,
        tr("Back", "رجوع"),
        onBack,
    ) {
        // Unlike the selection screen, this column scrolls vertically, so every row stays
        // reachable however many profiles there are.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            profiles.forEach { profile ->
                FocusSurface(
                    Modifier
                        .fillMaxWidth()
                        .height(if (formFactor == FormFactor.TV) 76.dp else 68.dp),
                    formFactor,
                    remember(profile) { { editing = profile } },
                    GoldSurface,
                    GoldYellow,
                    Color.White,
                    Color.Black,
                    0,
                    1.01f,
                ) { c ->
                    Row(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(profile.avatar, fontSize = 30.sp)
                        Spacer(Modifier.width(14.dp))
                        Text(
                            profile.name,
                            modifier = Modifier.weight(1f),
                            color = c,
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp,
                            maxLines = 1,
                        )
                        // Compares ids rather than whole profiles, so the tag stays on the active
                        // profile even after its name or avatar was edited.
                        if (profile.id == activeId) {
                            Text(
                                tr("ACTIVE", "الحالي"),
                                color = c,
                                fontWeight = FontWeight.Black,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed after ScreenScaffold, outside its content, and only while editing
    // holds a profile. It gets the profile snapshot taken at click time, not a fresh read from the
    // store.
    editing?.let { profile ->
        EditProfileDialog(
            profile = profile,
            arabicUi = arabicUi,
            onDismiss = { editing = null },
            onSave = remember(profile, context) { { name, avatar ->
                UserProfileStore.update(context, profile.id, name, avatar)
                // Clearing editing after update removes the dialog. The list shows the new values
                // only once revision changes and the remembered list at the top is recomputed.
                editing = null
            } },
        )
    }
}

/**
 * Keeps a draft name and avatar locally and hands them to onSave only when Save is pressed. Cancel
 * or dismissing the dialog drops the draft.
 */
@Composable
private fun EditProfileDialog(
    profile: GoldUserProfile,
    arabicUi: Boolean,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Picks the label for the current UI language.
    fun tr(en: String, ar: String) = if (arabicUi) ar else en

    // Keyed on profile.id, so opening the dialog for a different profile resets the drafts to that
    // profile's values. Recompositions for the same profile keep the user's edits.
    var name by remember(profile.id) { mutableStateOf(profile.name) }
    var avatar by remember(profile.id) { mutableStateOf(profile.avatar) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(name, avatar) },
            ) {
                Text(tr("Save", "حفظ"), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("Cancel", "إلغاء"))
            }
        },
        title = {
            Text(tr("Edit profile", "تعديل البروفايل"), fontWeight = FontWeight.Black)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // An edit that would make the name longer than 24 characters is rejected whole,
                // not truncated. For example, pasting 6 characters into a 20-character name gives
                // 26 and leaves the field unchanged.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 24) name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("Name", "الاسم")) },
                    singleLine = true,
                )
                Text(tr("Choose avatar", "اختر الصورة"), fontWeight = FontWeight.Bold)
                // Splits the avatar list into rows of four, and the last row may be shorter.
                // Because each button has weight 1f, short rows widen their cells: 10 avatars give
                // rows of 4, 4 and 2, with the last two cells wider.
                UserProfileStore.AVATARS.chunked(4).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        row.forEach { candidate ->
                            TextButton(
                                onClick = remember(candidate) { { avatar = candidate } },
                                modifier = Modifier
                                    .weight(1f)
                                    .background(
                                        if (candidate == avatar) {
                                            // The current pick gets a yellow background at 22%
                                            // alpha and every other candidate a transparent one,
                                            // so exactly the cell equal to the draft avatar is
                                            // highlighted.
                                            GoldYellow.copy(alpha = 0.22f)
                                        } else {
                                            Color.Transparent
                                        },
                                        RoundedCornerShape(10.dp),
                                    ),
                            ) {
                                Text(candidate, fontSize = 28.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        },
    )
}
