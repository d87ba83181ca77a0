package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries on the IO dispatcher; the reply waits until that returns.
 */
internal suspend fun MainActivity.sendVideoFiles(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        loadVideoFiles()
    }

    // Runs on the caller's dispatcher with the videoFiles value set by loadVideoFiles.
    result.success(videoFiles)
}
