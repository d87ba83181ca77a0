package com.jalderix

/**
 * Copies the current whatsappMediaStats value into whatsappMedia for setupCache to return.
 */
internal fun MainActivity.applyCache() {
    whatsappMedia = whatsappMediaStats
}
