package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads on the IO dispatcher; the reply is sent only after that finishes.
 */
internal suspend fun MainActivity.setupPage(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        applyPage()
    }

    // Runs on the caller's dispatcher once applyPage has assigned batteryInfo.
    result.success(batteryInfo)
}
