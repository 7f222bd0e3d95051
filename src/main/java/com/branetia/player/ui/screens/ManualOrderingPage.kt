/*
 * Shows a settings screen where the user picks channels, movies or series and reorders that type's
 * server-provided categories one step at a time or straight to either end. The visible list is
 * rebuilt from ContentRepository whenever the type or any of the three store revisions changes.
 * Each move is written to ManualOrderStore. For channels, the same move is also turned into a full
 * ordered list and pushed to CloudLiveOrderStore. On entry, and whenever type, profile or source
 * changes, the cloud channel order is pulled into the local store.
 */
package com.branetia.player.ui.screens

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.ui.data.CategorySource
import com.branetia.player.ui.data.CloudLiveOrderStore
import com.branetia.player.ui.data.ContentCategory
import com.branetia.player.ui.data.ContentRepository
import com.branetia.player.ui.data.ContentType
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.ManualOrderStore
import com.branetia.player.ui.data.ProfileScope
import com.branetia.player.ui.data.SourceScope
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldSurface
import com.branetia.player.ui.theme.GoldSurface2
import com.branetia.player.ui.theme.GoldYellow

@Composable
fun ManualOrderingPage(
    formFactor: FormFactor,
    arabicUi: Boolean,
    onBack: () -> Unit,
) {
    // Picks the Arabic string when arabicUi is set, otherwise the English one; every label on this
    // page goes through it.
    fun tr(en: String, ar: String): String = if (arabicUi) ar else en

    // Starts on channels, and only that type triggers the cloud sync and push. The value lives in
    // remember, not rememberSaveable, so it is not kept across saved-state restores.
    var type by remember { mutableStateOf(ContentType.CHANNEL) }
    // The three revisions are keys of the remember below, so a change in the repository, the
    // hidden set or the manual order recomputes the list without any other trigger.
    val repoRevision = ContentRepository.revision
    val hiddenRevision = HiddenCategoriesStore.revision
    val orderRevision = ManualOrderStore.revision
    val providerCategories = remember(type, repoRevision, hiddenRevision, orderRevision) {
        // Only categories whose source is SERVER are listed here; categories from any other source
        // are left out of the ordering UI.
        ContentRepository.categories(type).filter { it.source == CategorySource.SERVER }
    }

    val context = LocalContext.current
    val profile = ProfileScope.current()
    val source = SourceScope.current()
    // Sync the cloud channel order into the local store whenever the type, profile or source changes.
    LaunchedEffect(type, profile, source) {
        // Movies and series have no cloud step, so switching to them restarts the effect without
        // doing anything.
        if (type == ContentType.CHANNEL) {
            CloudLiveOrderStore.syncIntoLocal(
                context,
                ContentRepository.allServerCategories(ContentType.CHANNEL),
                true,
            )
        }
    }

    ScreenScaffold(
        title = tr("MANUAL ORDERING", "الترتيب اليدوي"),
        subtitle = tr("Arrange the category list for each subscription", "رتب قائمة التصنيفات لكل اشتراك"),
        formFactor = formFactor,
        backLabel = tr("Back", "رجوع"),
        onBack = onBack,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The three buttons share the row equally through weight(1f); tapping one replaces
            // type, which re-keys the category list and the LaunchedEffect.
            TypeButton(tr("CHANNELS", "القنوات"), type == ContentType.CHANNEL, formFactor, Modifier.weight(1f)) { type = ContentType.CHANNEL }
            TypeButton(tr("MOVIES", "الأفلام"), type == ContentType.MOVIE, formFactor, Modifier.weight(1f)) { type = ContentType.MOVIE }
            TypeButton(tr("SERIES", "المسلسلات"), type == ContentType.SERIES, formFactor, Modifier.weight(1f)) { type = ContentType.SERIES }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(GoldSurface2, RoundedCornerShape(14.dp))
                .padding(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(tr("CATEGORY ORDER", "ترتيب التصنيفات"), color = GoldYellow, fontSize = 12.sp, fontWeight = FontWeight.Black)
                    Text(
                        tr("Example: BEIN SPORTS HD → BEIN SPORTS 4K → Kids. Content inside each category keeps the provider order.", "مثال: BEIN SPORTS HD ثم BEIN SPORTS 4K ثم الأطفال. المحتوى داخل كل تصنيف يبقى بترتيب السيرفر."),
                        color = GoldMuted,
                        fontSize = 10.sp,
                    )
                }
                // The reset lambda clears the manual order in ManualOrderStore and, when the type
                // is channels, also calls CloudLiveOrderStore.resetRemote.
                val onReset = remember(context) {
                    { ManualOrderStore.reset(type); if (type == ContentType.CHANNEL) CloudLiveOrderStore.resetRemote(context) }
                }
                FocusSurface(
                    Modifier.width(104.dp).height(40.dp),
                    formFactor,
                    onReset,
                    normalColor = GoldSurface,
                    focusedColor = GoldYellow,
                    normalTextColor = Color.White,
                    focusedTextColor = Color.Black,
                    scaleOnFocus = 1.01f,
                    content = { c ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(tr("RESET", "إعادة ضبط"), color = c, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        }
                    },
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // An empty filtered list shows a centred notice instead of the LazyColumn, so no move
            // buttons exist in that case.
            if (providerCategories.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(tr("No provider categories available", "لا توجد تصنيفات من السيرفر"), color = GoldMuted)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Items are keyed by category.id, and Compose's LazyColumn requires those keys
                    // to be unique. Rows therefore keep their identity when a move changes their
                    // index.
                    itemsIndexed(providerCategories, key = { _, category -> category.id }) { index, category ->
                    val canUp = index > 0
                    // In a one-item list both canUp and canDown are false, so all four buttons are
                    // disabled. In [A, B, C], A gets only DOWN and END, and C gets only TOP and
                    // UP.
                    val canDown = index < providerCategories.lastIndex
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(GoldSurface, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${(index + 1).toString().padStart(2, '0')}  ${category.title}",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                        )
                        // The remember keys include index and providerCategories, so each lambda
                        // is rebuilt after a move and captures the row's current position and
                        // list. Each one updates ManualOrderStore first, then calls syncLiveUp
                        // with the target position the row should end up at.
                        val onMoveTop = remember(context, type, index, providerCategories) { { ManualOrderStore.moveCategoryToTop(type, providerCategories, category.id); syncLiveUp(context, type, category.id, 0, providerCategories) } }
                        // For syncLiveUp the END target is lastIndex. In [A, B, C], moving A gives
                        // [B, C] plus A inserted at 2, which is [B, C, A].
                        val onMoveBottom = remember(context, type, index, providerCategories) { { ManualOrderStore.moveCategory(type, providerCategories, category.id, providerCategories.size); syncLiveUp(context, type, category.id, providerCategories.lastIndex, providerCategories) } }
                        // DOWN aims at index + 1. Moving B in [A, B, C] removes B to get [A, C]
                        // and inserts it at 2, which is [A, C, B].
                        val onMoveDown = remember(context, type, index, providerCategories) { { ManualOrderStore.moveCategory(type, providerCategories, category.id, +1); syncLiveUp(context, type, category.id, index + 1, providerCategories) } }
                        // UP aims at index - 1. Moving B in [A, B, C] inserts it at 0 in [A, C],
                        // which is [B, A, C].
                        val onMoveUp = remember(context, type, index, providerCategories) { { ManualOrderStore.moveCategory(type, providerCategories, category.id, -1); syncLiveUp(context, type, category.id, index - 1, providerCategories) } }
                        OrderAction(tr("TOP", "أول"), formFactor, canUp, width = 58.dp, onClick = onMoveTop)
                        Spacer(Modifier.width(4.dp))
                        OrderAction(tr("UP", "فوق"), formFactor, canUp, onClick = onMoveUp)
                        Spacer(Modifier.width(4.dp))
                        OrderAction(tr("DOWN", "تحت"), formFactor, canDown, onClick = onMoveDown)
                        Spacer(Modifier.width(4.dp))
                        OrderAction(tr("END", "آخر"), formFactor, canDown, width = 58.dp, onClick = onMoveBottom)
                    }
                }
            }
        }
        }
    }
}

/**
 * Pushes the channel order, with the moved category at its target index, to the cloud; movies and
 * series stay local.
 */
private fun syncLiveUp(context: Context, type: ContentType, categoryId: String, targetIndex: Int, categories: List<ContentCategory>) {
    // Only channel moves reach the cloud; for other types the local ManualOrderStore write is the
    // only effect.
    if (type != ContentType.CHANNEL) return
    // An id that is not in the list ends the call without pushing anything.
    val moved = categories.firstOrNull { it.id == categoryId } ?: return
    // The moved category is removed first, and the target is clamped to 0..size of the shortened
    // list. That makes lastIndex of the original list mean "append", and any out-of-range target
    // lands at the nearest end instead of throwing.
    val ordered = (categories - moved).toMutableList().apply { add(targetIndex.coerceIn(0, size), moved) }
    CloudLiveOrderStore.pushLiveOrder(context, ordered)
}

@Composable
private fun TypeButton(
    label: String,
    selected: Boolean,
    formFactor: FormFactor,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A selected tab keeps the gold fill even when it is not focused. Every tab turns gold with
    // black text when focused, so a focused tab and the selected tab look the same.
    FocusSurface(
        modifier = modifier.height(46.dp),
        formFactor = formFactor,
        onClick = onClick,
        normalColor = if (selected) GoldYellow else GoldSurface,
        focusedColor = GoldYellow,
        normalTextColor = if (selected) Color.Black else Color.White,
        focusedTextColor = Color.Black,
        scaleOnFocus = 1.01f,
        content = { c ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(label, color = c, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        },
    )
}

@Composable
private fun OrderAction(
    label: String,
    formFactor: FormFactor,
    enabled: Boolean,
    width: Dp = 42.dp,
    onClick: () -> Unit,
) {
    // A disabled action stays focusable, but its click is swallowed here. Its colours are dimmed
    // to 45% alpha with muted text, and it does not turn gold on focus.
    FocusSurface(
        modifier = Modifier.width(width).height(36.dp),
        formFactor = formFactor,
        onClick = { if (enabled) onClick() },
        normalColor = if (enabled) GoldSurface else GoldSurface.copy(alpha = 0.45f),
        focusedColor = if (enabled) GoldYellow else GoldSurface,
        normalTextColor = if (enabled) Color.White else GoldMuted,
        focusedTextColor = if (enabled) Color.Black else GoldMuted,
        scaleOnFocus = 1.01f,
        content = { c ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(label, color = c, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
        },
    )
}
