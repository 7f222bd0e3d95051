/*
 * Sends a user's playback issue report to the remote API and, only if that call fails, stores a
 * copy on the device and writes the store's result into reportSavedLocally. Content type is
 * "series" for episodes and "movie" otherwise, and the episode title is filled in only for series
 * episodes.
 */
package com.branetia.player.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.PlaybackReport
import com.branetia.player.ui.data.PlaybackReportStore
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.DeviceIdentity

/**
 * A successful upload never writes reportSavedLocally, so the flag keeps whatever value the caller
 * set before. currentId is read separately for the upload and for the local copy.
 */
internal suspend fun submitPlayerIssueReport(
    identity: DeviceIdentity,
    issue: String,
    reportDetails: String,
    isSeriesEpisode: Boolean,
    reportContentTitle: String,
    parentSeriesTitle: String,
    item: MediaContent,
    context: Context,
    currentId: State<String>,
    reportSavedLocally: MutableState<Boolean>,
) {
    // The onFailure block runs only when the upload failed. The local copy leaves out the details
    // text and the device key but keeps the issue, device id, media id and content fields.
    GoldApiClient.submitIssueReport(
        deviceId = identity.deviceId,
        deviceKey = identity.key,
        issue = issue,
        details = reportDetails,
        diagnostics = "",
        mediaId = currentId.value,
        contentType = if (isSeriesEpisode) "series" else "movie",
        contentTitle = reportContentTitle,
        seriesTitle = parentSeriesTitle,
        season = item.season,
        episode = item.episode,
        episodeTitle = if (isSeriesEpisode) item.title else "",
    ).onFailure {
        // Upload failed: keep the report on the device instead
        reportSavedLocally.value = PlaybackReportStore.saveLocal(
            context = context,
            report = PlaybackReport(
                mediaId = currentId.value,
                issue = issue,
                deviceId = identity.deviceId,
                diagnostics = "",
                contentType = if (isSeriesEpisode) "series" else "movie",
                contentTitle = reportContentTitle,
                seriesTitle = parentSeriesTitle,
                season = item.season,
                episode = item.episode,
                episodeTitle = if (isSeriesEpisode) item.title else "",
            ),
        )
    }
}
