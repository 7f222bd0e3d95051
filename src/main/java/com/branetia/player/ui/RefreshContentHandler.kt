package com.branetia.player.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.branetia.player.ui.data.ContentRefreshConfig
import com.branetia.player.ui.data.RemoteUiConfig
import com.branetia.player.ui.data.SubscriptionStatus
import com.branetia.player.ui.util.AppLanguage
import com.branetia.player.ui.util.DeviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * systemArabic is fixed when this is built, while the state objects are read fresh on every call.
 * Every call passes the same sportsFeedMutex instance.
 */
private class RefreshContentHandler(
    private val scope: CoroutineScope,
    private val isRefreshingDelegate: MutableState<Boolean>,
    private val systemArabic: Boolean,
    private val context: Context,
    private val languageDelegate: MutableState<AppLanguage>,
    private val refreshMessageDelegate: MutableState<String>,
    private val identity: DeviceIdentity,
    private val lastRemoteRefreshRequestMsDelegate: MutableLongState,
    private val remoteUiConfigDelegate: MutableState<RemoteUiConfig>,
    private val contentRefreshPolicyDelegate: MutableState<ContentRefreshConfig>,
    private val sportsFeedMutex: Mutex,
    private val lastSportsFetchElapsedMsDelegate: MutableLongState,
    private val lastSportsFetchDeviceDayDelegate: MutableState<String>,
    private val foregroundRefreshRequestedDelegate: MutableState<Boolean>,
    private val subscriptionStatusDelegate: MutableState<SubscriptionStatus>
) : () -> Unit {
    /**
     * Keep this order in step with refreshContent. Two Boolean states and two long states share
     * types, so swapping them still compiles.
     */
    override fun invoke() = refreshContent(
        scope,
        isRefreshingDelegate,
        systemArabic,
        context,
        languageDelegate,
        refreshMessageDelegate,
        identity,
        lastRemoteRefreshRequestMsDelegate,
        remoteUiConfigDelegate,
        contentRefreshPolicyDelegate,
        sportsFeedMutex,
        lastSportsFetchElapsedMsDelegate,
        lastSportsFetchDeviceDayDelegate,
        foregroundRefreshRequestedDelegate,
        subscriptionStatusDelegate
    )
}
