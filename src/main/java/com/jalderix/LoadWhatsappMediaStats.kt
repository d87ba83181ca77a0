package com.jalderix

/**
 * Copies the current whatsappMediaStats value into whatsappMedia for sendWhatsappMediaStats to
 * return.
 */
internal fun MainActivity.loadWhatsappMediaStats() {
    whatsappMedia = whatsappMediaStats
}
