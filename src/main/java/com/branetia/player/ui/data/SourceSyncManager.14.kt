package com.branetia.player.ui.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object SourceSyncManager {

    data class SyncProgress(
        val percent: Int,
        val stage: String
    )

    private data class BuildResult(
        val categories: List<ContentCategory>,
        val items: List<MediaContent>,
        val summary: SyncSummary
    )

    private data class ExternalFieldAuthority(
        val overview: Boolean = false,
        val cast: Boolean = false,
        val genres: Boolean = false,
        val year: Boolean = false,
        val backdrop: Boolean = false
    )

    private data class SeriesEpisodePayload(
        val episodes: List<MediaContent>,
        val info: JSONObject,
        val seasonCount: Int?
    )

    private fun mergeExternalMovieMetadata(base: MediaContent, cached: MediaContent): MediaContent {
        /**
         * A base rating tagged "Source" always beats the cached one; otherwise the cached rating
         * wins when present, and ratingSource follows whichever rating is kept.
         */
        val baseRatingIsSource = base.rating != null && base.ratingSource.equals("Source", ignoreCase = true)
        return base.copy(
            overview = cached.overview.ifBlank { base.overview },
            rating = if (baseRatingIsSource) base.rating else cached.rating ?: base.rating,
            ratingSource = if (baseRatingIsSource || cached.rating == null) base.ratingSource else cached.ratingSource,
            year = cached.year ?: base.year,
            genres = cached.genres.ifEmpty { base.genres },
            cast = cached.cast.ifEmpty { base.cast },
            posterUrl = base.posterUrl,
            backdropUrl = cached.backdropUrl ?: base.backdropUrl
        )
    }

    private fun q(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Path segments need %20 instead of the form-encoded '+' for spaces.
    private fun path(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun parseRating(value: String): Double? {
        // Accepts comma decimals ("7,5" gives 7.5); zero or negative means no rating.
        val rating = value.trim().replace(',', '.').toDoubleOrNull()
        return rating?.takeIf { it > 0.0 }
    }

    private fun splitGenres(value: String): List<String> =
        value.split(',', '/', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    private fun parseYear(value: String): Int? =
        Regex("(19|20)\\d{2}").find(value)?.value?.toIntOrNull()

    private fun durationMinutes(value: String): Int? {
        val raw = value.trim()
        val directSeconds = raw.toLongOrNull()
        if (directSeconds != null) {
            // A bare integer counts as seconds, e.g. "5400" gives 90; anything under 60 seconds
            // rounds to 0 and yields null.
            return (directSeconds / 60).toInt().takeIf { it > 0 }
        }

        val parts = raw.split(':').mapNotNull { it.toIntOrNull() }
        // Two parts read as minutes:seconds ("95:20" gives 95), three as hours:minutes:seconds
        // ("1:30:00" gives 90). Non-numeric parts are dropped first, which can change the count.
        return when (parts.size) {
            2 -> parts[0]
            3 -> parts[0] * 60 + parts[1]
            else -> null
        }
    }

    private fun youtubeUrl(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("http", ignoreCase = true)) trimmed else "https://www.youtube.com/watch?v=$trimmed"
    }

    private fun backdropFromInfo(info: JSONObject): String {
        val single = firstNonBlank(info.optString("backdrop"), info.optString("backdrop_path"))
        // A value starting with "[" is a JSON array in string form, not a URL. A real array under
        // backdrop_path wins; its first entry is used, and malformed text gives "".
        if (single.isNotBlank() && !single.startsWith("[")) return single
        val array = info.optJSONArray("backdrop_path") ?: runCatching {
            if (single.startsWith("[")) JSONArray(single) else null
        }.getOrNull()
        return array?.optString(0).orEmpty()
    }

    private fun parseCast(value: String): List<CastMember> =
        value.split(',', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(12)
            .map { CastMember(it) }

    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }.orEmpty()

    private fun JSONObject.optLongFlexible(key: String): Long {
        val value = opt(key) ?: return 0L
        return when (value) {
            is Number -> value.toLong()
            else -> value.toString().toLongOrNull() ?: 0L
        }
    }

    private fun JSONObject.optIntFlexible(key: String): Int? {
        val value = opt(key) ?: return null
        return when (value) {
            is Number -> value.toInt()
            else -> value.toString().toIntOrNull()
        }
    }

}
