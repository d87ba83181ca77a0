package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads on the IO dispatcher, then replies from the caller's context.
 */
internal suspend fun MainActivity.setupCount(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        applyCount()
    }

    // Sent only after applyCount has assigned audioFiles.
    result.success(audioFiles)
}
