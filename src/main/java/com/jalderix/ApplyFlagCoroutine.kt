package com.jalderix

/**
 * Stores the result of queryVideoMedia so setupFlag can return it.
 */
internal fun MainActivity.applyFlag() {
    videoFiles = queryVideoMedia()
}
