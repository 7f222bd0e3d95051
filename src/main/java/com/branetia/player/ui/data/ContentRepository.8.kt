package com.branetia.player.ui.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object ContentRepository {
    data class CacheData(
        val categories: List<ContentCategory>,
        val content: List<MediaContent>,
        val syncedAtMs: Long,
        val sourceFingerprint: String = "",
        val cacheVersion: Int = 1
    )

    private const val MOVIE_METADATA_DIR = "gold_movie_metadata"

    // Per-item metadata file: hashed id plus sanitized kind and optional language, inside the source scope directory.
    private fun movieMetadataFile(context: Context, mediaId: String, kind: String, language: String?, sourceScope: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(mediaId.toByteArray(Charsets.UTF_8))
        // A SHA-256 digest is 32 bytes, or 64 hex chars; keeping 32 chars uses the first 16 bytes,
        // so the file name length is fixed whatever the id.
        val idHash = digest.joinToString("") { byte -> "%02x".format(byte) }.take(32)
        // Anything outside a-z, 0-9, underscore and hyphen becomes an underscore, so "Movie Info"
        // turns into "movie_info".
        val safeKind = kind.lowercase().replace(Regex("[^a-z0-9_-]"), "_")
        // An empty language adds no suffix, so the name ends in just the kind.
        val safeLanguage = language?.lowercase()?.replace(Regex("[^a-z0-9_-]"), "_")?.takeIf { it.isNotBlank() }
        val suffix = if (safeLanguage == null) safeKind else "${safeKind}_$safeLanguage"
        return File(File(File(context.filesDir, MOVIE_METADATA_DIR), sourceScope), "${idHash}_$suffix.json")
    }

    private fun categoryToJson(c: ContentCategory): JSONObject = JSONObject()
        .put("id", c.id)
        .put("title", c.title)
        .put("type", c.type.name)
        .put("source", c.source.name)

    private fun categoryFromJson(o: JSONObject): ContentCategory = ContentCategory(
        id = o.optString("id"),
        title = o.optString("title"),
        type = enumValueOr(ContentType.CHANNEL, o.optString("type")),
        source = enumValueOr(CategorySource.SERVER, o.optString("source"))
    )

    private fun contentToJson(context: Context, m: MediaContent, includeSecureStreams: Boolean = true): JSONObject = JSONObject()
        .put("id", m.id)
        .put("title", m.title)
        .put("type", m.type.name)
        .put("server_category_id", m.serverCategoryId)
        .put("gold_category_ids", JSONArray(m.goldCategoryIds.toList()))
        .put("subtitle", m.subtitle)
        .put("progress", m.progress)
        .put("favorite", m.isFavorite)
        .put("recent", m.isRecentlyAdded)
        .apply {
            // With no streams the key is left out, and reading the object back then yields an
            // empty list.
            if (includeSecureStreams && m.streamUrls.isNotEmpty()) {
                val streamJson = JSONArray(m.streamUrls).toString()
                // getOrThrow makes an encryption failure abort serialization of the whole item
                // rather than write it without its streams.
                put("streams_secure", CacheCrypto.protectResult(context, streamJson).getOrThrow())
            }
        }
        .apply { m.season?.let { put("season", it) } }
        .apply { m.episode?.let { put("episode", it) } }
        .put("overview", m.overview)
        .apply { m.rating?.let { put("rating", it) } }
        .put("rating_source", m.ratingSource)
        .put("age_rating", m.ageRating)
        .put("genres", JSONArray(m.genres))
        .apply { m.year?.let { put("year", it) } }
        .apply { m.durationMinutes?.let { put("duration", it) } }
        .apply { m.trailerUrl?.let { put("trailer", it) } }
        .apply { m.seasonCount?.let { put("season_count", it) } }
        .apply { m.episodeCount?.let { put("episode_count", it) } }
        .apply { m.posterUrl?.let { put("poster", it) } }
        .apply { m.backdropUrl?.let { put("backdrop", it) } }
        .put("added_at", m.addedAtEpochSeconds)
        .put("cast", JSONArray().also { items -> m.cast.forEach { cast -> items.put(JSONObject().put("name", cast.name).put("role", cast.role).apply { cast.photoUrl?.let { p -> put("photo", p) } }) } })

    /**
     * Streams come from resolvedStreams when given; otherwise the encrypted blob is decrypted
     * (failure throws), else the plain "streams" array is read, which contentToJson never writes.
     */
    private fun contentFromJson(context: Context, o: JSONObject, resolvedStreams: List<String>? = null, decryptSecureStreams: Boolean = true): MediaContent = MediaContent(
        id = o.optString("id"),
        title = o.optString("title"),
        type = enumValueOr(ContentType.CHANNEL, o.optString("type")),
        serverCategoryId = o.optString("server_category_id"),
        goldCategoryIds = toStringSet(o.optJSONArray("gold_category_ids")),
        subtitle = o.optString("subtitle"),
        progress = o.optDouble("progress", 0.0).toFloat(),
        isFavorite = o.optBoolean("favorite", false),
        isRecentlyAdded = o.optBoolean("recent", false),
        streamUrls = resolvedStreams ?: if (decryptSecureStreams && o.optString("streams_secure").isNotBlank()) toStringList(JSONArray(CacheCrypto.revealResult(context, o.optString("streams_secure")).getOrThrow())) else toStringList(o.optJSONArray("streams")),
        season = o.optIntNullable("season"),
        episode = o.optIntNullable("episode"),
        overview = o.optString("overview"),
        rating = if (o.has("rating")) o.optDouble("rating") else null,
        ratingSource = o.optString("rating_source"),
        ageRating = o.optString("age_rating"),
        genres = toStringList(o.optJSONArray("genres")),
        year = o.optIntNullable("year"),
        durationMinutes = o.optIntNullable("duration"),
        trailerUrl = o.optString("trailer").takeIf { it.isNotBlank() },
        cast = toCast(o.optJSONArray("cast")),
        seasonCount = o.optIntNullable("season_count"),
        episodeCount = o.optIntNullable("episode_count"),
        posterUrl = o.optString("poster").takeIf { it.isNotBlank() },
        backdropUrl = o.optString("backdrop").takeIf { it.isNotBlank() },
        addedAtEpochSeconds = o.optLong("added_at", 0L)
    )

    /**
     * Unknown or empty names make enumValueOf throw, and the fallback is returned instead.
     */
    private inline fun <reified T : Enum<T>> enumValueOr(fallback: T, raw: String): T = runCatching { enumValueOf<T>(raw) }.getOrDefault(fallback)

    /**
     * A key holding JSON null reads as absent rather than zero.
     */
    private fun JSONObject.optIntNullable(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

    private fun toStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                // Blank entries are dropped, so an array of only blanks reads as empty.
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Duplicate ids collapse into one.
     */
    private fun toStringSet(array: JSONArray?): Set<String> = toStringList(array).toSet()
    private fun toCast(array: JSONArray?): List<CastMember> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, not failed.
                val item = array.optJSONObject(index) ?: continue
                val cast = CastMember(name = item.optString("name"), role = item.optString("role"), photoUrl = item.optString("photo").takeIf { it.isNotBlank() })
                add(cast)
            }
        }
    }

    private fun <T> toObjects(array: JSONArray?, mapper: (JSONObject) -> T?): List<T> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A null result from the mapper drops that item.
                mapper(item)?.let(::add)
            }
        }
    }
}
