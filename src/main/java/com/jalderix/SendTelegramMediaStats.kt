package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads on the IO dispatcher; the reply is sent only after that finishes.
 */
internal suspend fun MainActivity.sendTelegramMediaStats(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        loadTelegramMediaStats()
    }

    // Runs on the caller's dispatcher once loadTelegramMediaStats has assigned telegramMedia.
    result.success(telegramMedia)
}
