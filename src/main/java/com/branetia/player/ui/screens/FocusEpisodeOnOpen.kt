/*
 * Moves focus either to an episode tile of the current season or, for non-series content or an
 * empty episode list, to the play control. It only picks the target. It passes the Job holder
 * arrays, focus requesters, list state, density and bring-into-view requesters on to
 * requestEpisodeFocus or requestPlayFocus, which do the focusing and scrolling.
 */
package com.branetia.player.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density

import com.branetia.player.ui.data.MediaContent
import com.branetia.player.ui.data.SeriesNavigationStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@OptIn(ExperimentalFoundationApi::class)
internal class FocusEpisodeOnOpen(
    private val seriesContainer: Boolean,
    private val episodes: List<MediaContent>,
    private val savedSeriesState: SeriesNavigationStore.State,
    private val seasonEpisodesForFocus: List<MediaContent>,
    private val seasonFocusJob: Array<Job?>,
    private val verticalFocusJob: Array<Job?>,
    private val episodeFocusJob: Array<Job?>,
    private val episodeFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val episodeRowState: LazyListState,
    private val detailsDensity: Density,
    private val episodeSectionBring: BringIntoViewRequester,
    private val playFocus: FocusRequester,
    private val topControlsBring: BringIntoViewRequester,
) : () -> Unit {
    override fun invoke() {
        // The guard checks the whole episode list, but the target comes from
        // seasonEpisodesForFocus; if that season list is empty, targetId is null and is still
        // passed on.
        if (seriesContainer && episodes.isNotEmpty()) {
            // The saved episode id is used only if it belongs to the focused season; for example,
            // a saved id from another season falls back to that season's first episode.
            val targetId =
                savedSeriesState.episodeId.takeIf { id -> seasonEpisodesForFocus.any { it.id == id } }
                    ?: seasonEpisodesForFocus.firstOrNull()?.id
            requestEpisodeFocus(
                episodes = seasonEpisodesForFocus,
                seasonFocusJob = seasonFocusJob,
                verticalFocusJob = verticalFocusJob,
                episodeFocusJob = episodeFocusJob,
                episodeFocusRequesters = episodeFocusRequesters,
                scope = scope,
                episodeRowState = episodeRowState,
                detailsDensity = detailsDensity,
                episodeSectionBring = episodeSectionBring,
                targetEpisodeId = targetId,
                scrollToRow = true,
            )
        } else {
            requestPlayFocus(
                episodeFocusJob = episodeFocusJob,
                seasonFocusJob = seasonFocusJob,
                verticalFocusJob = verticalFocusJob,
                scope = scope,
                playFocus = playFocus,
                topControlsBring = topControlsBring,
            )
        }
    }
}
