package com.branetia.player.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.player.R
import com.branetia.player.ui.data.AppSettingsStore
import com.branetia.player.ui.data.AppUpdateConfig
import com.branetia.player.ui.data.AppUpdatePromptStore
import com.branetia.player.ui.data.CloudResumeStore
import com.branetia.player.ui.data.FavoritesStore
import com.branetia.player.ui.data.HiddenCategoriesStore
import com.branetia.player.ui.data.ManualOrderStore
import com.branetia.player.ui.data.PlaybackProgressStore
import com.branetia.player.ui.data.RecentChannelsStore
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.UserProfileStore
import com.branetia.player.ui.device.FormFactor
import com.branetia.player.ui.theme.GoldBackground
import com.branetia.player.ui.theme.GoldMuted
import com.branetia.player.ui.theme.GoldYellow
import com.branetia.player.ui.util.AppLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Switches to the chosen profile; profile-scoped stores are reset only when the profile actually changed.
private fun onProfileSelected(
    context: Context,
    backStack: SnapshotStateList<AppScreen>,
    cloudRestoreSlot: MutableState<String>,
    profileChosenThisLaunch: MutableState<Boolean>,
    screen: MutableState<AppScreen>,
    profileId: String,
) {
    // select reports whether the profile really changed, so picking the current profile again
    // keeps the cached favorites, progress and other per-profile data.
    val changed = UserProfileStore.select(context, profileId)
    if (changed) {
        FavoritesStore.onProfileChanged()
        PlaybackProgressStore.onProfileChanged()
        RecentChannelsStore.onProfileChanged()
        HiddenCategoriesStore.onProfileChanged()
        ManualOrderStore.onProfileChanged()
        CloudResumeStore.onUserProfileChanged()
        // Reset with the stores so the restore slot does not carry over from the previous profile.
        cloudRestoreSlot.value = ""
    }
    // Set even when the profile is unchanged, because any pick counts as a choice made this
    // launch.
    profileChosenThisLaunch.value = true
    // The back stack is cleared before showing Home, so Back cannot return to the profile picker.
    backStack.clear()
    screen.value = AppScreen.Home
}

// Downloads are not offered on TV and are blocked while a refresh is running.
private fun onOpenDownloads(
    formFactor: FormFactor,
    isRefreshing: MutableState<Boolean>,
    focusManager: FocusManager,
    backStack: SnapshotStateList<AppScreen>,
    remoteUiConfig: MutableState<RemoteUiConfig?>,
    screen: MutableState<AppScreen>,
) {
    if (!isRefreshing.value && formFactor != FormFactor.TV) {
        navigate(focusManager, backStack, remoteUiConfig, screen, AppScreen.Downloads)
    }
}

// Ignores the selection while a refresh is already running.
private fun onSourcePickedIfIdle(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    backStack: SnapshotStateList<AppScreen>,
    screen: MutableState<AppScreen>,
    syncAttempt: MutableIntState,
    selectedSource: SourceConfig,
) {
    if (!isRefreshing.value) {
        // The navigation runs in the coroutine, so it happens after this function has returned.
        scope.launch {
            backStack.clear()
            screen.value = AppScreen.Setup
            // Each pick bumps the counter, so picking the same source again still produces a new
            // value.
            syncAttempt.intValue += 1
        }
    }
}

private fun onHomeThemeChanged(
    context: Context,
    homeTheme: MutableState<HomeTheme>,
    value: HomeTheme,
) {
    // The state is updated first so the UI reflects the choice at once, then it is persisted for
    // later launches.
    homeTheme.value = value
    AppSettingsStore.setHomeTheme(context, value)
}

private fun onLanguageChanged(
    context: Context,
    language: MutableState<AppLanguage>,
    value: AppLanguage,
) {
    language.value = value
    AppSettingsStore.setLanguage(context, value)
}

private fun onSourcePicked(
    scope: CoroutineScope,
    context: Context,
    backStack: SnapshotStateList<AppScreen>,
    screen: MutableState<AppScreen>,
    syncAttempt: MutableIntState,
    selectedSource: SourceConfig,
) {
    scope.launch {
        backStack.clear()
        screen.value = AppScreen.Setup
        syncAttempt.intValue += 1
    }
}

private fun onExitConfirmed(activity: ComponentActivity?, exitDialog: MutableState<Boolean>) {
    exitDialog.value = false
    // With a null activity, only the dialog closes.
    activity?.finish()
}

// Opens the update link; the dialog stays open when the update is mandatory.
private fun onUpdateOpen(
    update: AppUpdateConfig,
    context: Context,
    appUpdateDialog: MutableState<AppUpdateConfig?>,
) {
    // A failed launch, such as no app handling the link, is swallowed so the dialog logic below
    // still runs.
    runCatching {
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    if (!update.required) {
        appUpdateDialog.value = null
    }
}

private fun onUpdateLater(
    context: Context,
    update: AppUpdateConfig,
    appUpdateDialog: MutableState<AppUpdateConfig?>,
) {
    // The deferral is recorded against the target version code.
    AppUpdatePromptStore.defer(context, update.targetVersionCode)
    appUpdateDialog.value = null
}

/**
 * Full-screen splash with the logo, title and a spinner, with the given stage text shown below.
 */
@Composable
private fun StartupScreen(stage: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GoldBackground),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.gold_logo),
            contentDescription = "Gold App KW",
            modifier = Modifier.size(74.dp),
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "GOLD APP KW",
            color = GoldYellow,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(modifier = Modifier.height(14.dp))
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = GoldYellow,
            strokeWidth = 3.dp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stage,
            color = GoldMuted,
            fontSize = 13.sp,
        )
    }
}
