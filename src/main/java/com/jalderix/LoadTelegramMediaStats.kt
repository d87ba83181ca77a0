package com.jalderix

/**
 * Copies telegramMediaStats into telegramMedia, which sendTelegramMediaStats returns.
 */
internal fun MainActivity.loadTelegramMediaStats() {
    telegramMedia = telegramMediaStats
}
