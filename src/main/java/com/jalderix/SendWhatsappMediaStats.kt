/*
 * Loads WhatsApp media stats on the IO dispatcher, then replies to the method call with
 * whatsappMedia.
 */
package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendWhatsappMediaStats(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        loadWhatsappMediaStats()
    }

    result.success(whatsappMedia)
}
