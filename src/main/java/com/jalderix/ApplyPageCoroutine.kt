package com.jalderix

/**
 * Copies telegramMediaStats into batteryInfo, which setupPage returns.
 */
internal fun MainActivity.applyPage() {
    batteryInfo = telegramMediaStats
}
