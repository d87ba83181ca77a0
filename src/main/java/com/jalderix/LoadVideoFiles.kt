package com.jalderix

/**
 * Stores the result of queryVideoMedia so sendVideoFiles can return it.
 */
internal fun MainActivity.loadVideoFiles() {
    videoFiles = queryVideoMedia()
}
