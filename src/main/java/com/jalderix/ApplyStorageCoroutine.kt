package com.jalderix

/**
 * Assigns the result of queryAudioMedia to imageFiles.
 */
internal fun MainActivity.applyStorage() {
    imageFiles = queryAudioMedia()
}
