package com.branetia.player.ui.data

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.buildM3uResult(
    report: suspend (Int, String) -> Unit,
    source: SourceConfig,
    refreshScope: ContentRefreshScope
): SourceSyncManager.BuildResult {
    report(15, "Downloading playlist")
    val now = System.currentTimeMillis() / 1000L
    val categoryAccumulator = mutableMapOf<Pair<ContentType, String>, String>()
    val rawItems = ArrayList<MediaContent>(32768)
    val seenItemIds = HashSet<String>(32768)
    val parsedEntries = AtomicInteger(0)

    report(55, "Parsing playlist")
    val parseProgressJob = launch {
        parseProgress(parsedEntries, report)
    }

    var index = 0
    try {
        // Each retry attempt clears all accumulated state, so a partly read download never leaves
        // duplicate or stale entries behind.
        SourceSyncManager.streamM3uLines(
            source.m3uUrl,
            expectedOverallEntries = 18_000,
            onAttemptStart = {
                categoryAccumulator.clear()
                rawItems.clear()
                seenItemIds.clear()
                parsedEntries.set(0)
                index = 0
            },
            onLines = { lines ->
            PlaylistParser.forEachM3u(lines) { entry ->
                parsedEntries.incrementAndGet()
                val type = SourceSyncManager.detectM3uType(entry.group, entry.url)
                if (!refreshScope.includes(type)) {
                    return@forEachM3u
                }

                val categoryName = entry.group.ifBlank { "Other" }
                val mapKey = type to categoryName
                val categoryId = categoryAccumulator.getOrPut(mapKey) {
                    "m3u-${type.name.lowercase(Locale.US)}-cat-${SourceSyncManager.stableToken(categoryName)}"
                }
                val stableEntryKey = type.name + "|" + entry.url.trim() + "|" + entry.name.trim()
                val itemId = "m3u-${type.name.lowercase(Locale.US)}-${SourceSyncManager.stableToken(stableEntryKey)}"
                // Identical type, trimmed URL and trimmed name give the same id, so only the first
                // such entry is kept.
                if (seenItemIds.add(itemId)) {
                    rawItems.add(
                        MediaContent(
                            id = itemId,
                            title = entry.name,
                            type = type,
                            categoryId = categoryId,
                            addedAt = now - index,
                            isNew = index < 40,
                            streamUrls = listOf(entry.url),
                            logoUrl = entry.logo,
                        )
                    )
                }
                // Counts skipped duplicates too, but not out-of-scope entries. With now 1000, the
                // third counted entry gets addedAt 998; only the first 40 are new.
                index++
            }
        }
        )
    } finally {
        // Runs even if streaming throws, so the progress loop never outlives the parse and keeps
        // the scope waiting.
        parseProgressJob.cancel()
    }

    report(88, "Indexing content")
    // Each map value is the generated category id, and the key supplies type and display name.
    val categories = categoryAccumulator.map { (key, categoryTitle) ->
        ContentCategory(
            id = categoryTitle,
            title = key.second,
            type = key.first,
            source = CategorySource.SERVER
        )
    }

    val summary = SourceSyncManager.SyncSummary(
        categoryCount = categories.size,
        itemCount = rawItems.size,
        channelCount = rawItems.count { it.type == ContentType.CHANNEL },
        movieCount = rawItems.count { it.type == ContentType.MOVIE },
        seriesCount = rawItems.count { it.type == ContentType.SERIES },
        expiresAtEpochSeconds = source.expiresAtEpochSeconds
    )
    return SourceSyncManager.BuildResult(categories = categories, items = rawItems, summary = summary)
}
