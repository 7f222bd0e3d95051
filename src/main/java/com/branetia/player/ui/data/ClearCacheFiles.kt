package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile
import java.io.File

private suspend fun clearCacheFiles(context: Context): Result<Boolean> {
    // Each deletion is wrapped on its own so a failure doesn't skip the rest; only the last result
    // is returned.
    runCatching { AtomicFile(ContentRepository.cacheFile(context)).delete() }
    runCatching { File(context.filesDir, "gold_series_episodes").deleteRecursively() }
    return runCatching { File(context.filesDir, "gold_movie_metadata").deleteRecursively() }
}
