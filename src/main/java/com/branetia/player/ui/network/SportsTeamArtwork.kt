package com.branetia.player.ui.network

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.sportsTeamArtwork(
    team: String,
    deviceId: String,
    deviceKey: String
): SportsTeamArtwork? = runCatching {
    val encodedTeam = URLEncoder.encode(team, "UTF-8")
    val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
    val encodedDeviceKey = URLEncoder.encode(deviceKey, "UTF-8")
    val json = GoldApiClient.request(
        "GET",
        "https://api.mediabox.example/v1/sports/team/?device_id=$encodedDeviceId&device_key=$encodedDeviceKey&name=$encodedTeam"
    )
    // Here a missing ok means no artwork, while a missing enabled still counts as on.
    if (!json.optBoolean("ok", false) || !json.optBoolean("enabled", true)) return@runCatching null
    val data = json.optJSONObject("data") ?: return@runCatching null
    // Blank fields become null, so each value is either non-blank or absent.
    SportsTeamArtwork(
        data.optString("badge").takeIf { it.isNotBlank() },
        data.optString("banner").takeIf { it.isNotBlank() },
        data.optString("league").takeIf { it.isNotBlank() }
    )
}.getOrNull()
