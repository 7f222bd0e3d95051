package com.branetia.player.ui.data

import android.content.Context
import android.util.AtomicFile

private class SaveCandidateCacheDelete(
    private val context: Context
) {
    operator fun invoke(): Result<Unit> = runCatching {
        // AtomicFile.delete also removes its backup file; any exception becomes a failed Result.
        AtomicFile(ContentRepository.cacheFile(context)).delete()
    }
}
