package com.branetia.player.ui.network

import com.branetia.player.ui.data.CastMember
import com.branetia.player.ui.data.ContentType
import java.net.URLEncoder
import org.json.JSONObject

internal fun fetchMediaMetadata(
    title: String,
    year: Int?,
    deviceId: String,
    deviceKey: String,
    languageCode: String,
    type: ContentType
): ExternalMediaMetadata? {
    // Any exception from encoding, the request or JSON parsing yields null, the same result as a
    // disabled or failed response.
    return runCatching {
        val arabicRegex = Regex("[\u0600-\u06FF]")
        val encodedTitle = URLEncoder.encode(title, "UTF-8")
        // The year parameter is left out entirely when no year is given.
        val encodedYear = year?.let { "&year=$it" }.orEmpty()
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
        // Only "ar" or "en" is ever sent: "AR" becomes "ar", while "fr" or an empty code becomes
        // "en".
        val language = languageCode.lowercase().takeIf { it == "ar" } ?: "en"
        val encodedLanguage = URLEncoder.encode(language, "UTF-8")
        val typeValue = type.name.lowercase()
        val payload = GoldApiClient.request(
            method = "GET",
            urlString = "https://api.media-service.example/v1/metadata/media/?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&title=$encodedTitle&type=$typeValue$encodedYear&language=$encodedLanguage&lang=$encodedLanguage"
        )
        // A missing "ok" counts as failure, but a missing "enabled" counts as enabled.
        if (!payload.optBoolean("ok", false) || !payload.optBoolean("enabled", true)) return@runCatching null

        val data = payload.optJSONObject("data") ?: return@runCatching null
        val cast = data.optJSONArray("cast")?.let { items ->
            buildList {
                for (index in 0 until items.length()) {
                    val castObj = items.optJSONObject(index) ?: continue
                    val rawName = castObj.optString("name")
                    // The first non-blank candidate wins, and the plain name is used only when it
                    // has no Arabic letters.
                    val englishName = listOf(
                        castObj.optString("name_en"),
                        castObj.optString("english_name"),
                        castObj.optString("original_name"),
                        rawName.takeUnless { arabicRegex.containsMatchIn(it) }.orEmpty()
                    ).firstOrNull { it.isNotBlank() }.orEmpty()
                    val arabicName = listOf(
                        castObj.optString("name_ar"),
                        castObj.optString("arabic_name"),
                        rawName.takeIf { arabicRegex.containsMatchIn(it) }.orEmpty()
                    ).firstOrNull { it.isNotBlank() }.orEmpty()
                    // If the preferred-language name is blank, the untranslated name is shown
                    // instead.
                    val displayName = if (languageCode.equals("ar", ignoreCase = true)) {
                        arabicName.ifBlank { rawName }
                    } else {
                        englishName.ifBlank { rawName }
                    }
                    val role = run {
                        val rawRole = castObj.optString("role")
                        val englishRole = listOf(
                            castObj.optString("role_en"),
                            rawRole.takeUnless { arabicRegex.containsMatchIn(it) }.orEmpty()
                        ).firstOrNull { it.isNotBlank() }.orEmpty()
                        val arabicRole = listOf(
                            castObj.optString("role_ar"),
                            rawRole.takeIf { arabicRegex.containsMatchIn(it) }.orEmpty()
                        ).firstOrNull { it.isNotBlank() }.orEmpty()
                        // Same fallback as the name, so the role may be blank or in the other
                        // language.
                        if (languageCode.equals("ar", ignoreCase = true)) {
                            arabicRole.ifBlank { rawRole }
                        } else {
                            englishRole.ifBlank { rawRole }
                        }
                    }
                    val name = displayName
                    // Entries with no usable name are skipped, so the cast can be shorter than the
                    // array.
                    if (name.isBlank()) continue
                    // The photo is the first field that normalizeMetadataImageUrl accepts as
                    // non-null.
                    add(
                        CastMember(
                            name = name,
                            role = role,
                            photoUrl = sequenceOf(
                                castObj.optString("photo"),
                                castObj.optString("photo_url"),
                                castObj.optString("profile_url"),
                                castObj.optString("profile_path"),
                                castObj.optString("image")
                            ).firstNotNullOfOrNull(GoldApiClient::normalizeMetadataImageUrl)
                        )
                    )
                }
            }
        }.orEmpty()
        // Plain strings are trimmed, objects are localized, and other item types are ignored.
        // Blank and duplicate names are then dropped.
        val genres = data.optJSONArray("genres")?.let { items ->
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.opt(index)
                    when (item) {
                        is String -> item.trim().takeIf { it.isNotBlank() }?.let(::add)
                        is JSONObject -> add(
                            if (languageCode.equals("ar", ignoreCase = true)) {
                                item.optString("name_ar").ifBlank { item.optString("name") }
                            } else {
                                item.optString("name_en").ifBlank { item.optString("name") }
                            }.trim()
                        )
                    }
                }
            }.mapNotNull { name -> name.trim().takeIf { value -> value.isNotBlank() } }.distinct()
        } ?: data.optString("genre")
            .split(',', '/', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        ExternalMediaMetadata(
            posterUrl = GoldApiClient.normalizeMetadataImageUrl(data.optString("poster")),
            backdropUrl = GoldApiClient.normalizeMetadataImageUrl(data.optString("backdrop")),
            overview = data.optString("overview"),
            rating = data.optDouble("rating", 0.0).takeIf { it > 0.0 },
            year = data.optInt("year", 0).takeIf { it > 0 },
            genres = genres,
            cast = cast
        )
    }.getOrNull()
}
