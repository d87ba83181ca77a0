package com.jalderix

/**
 * Assigns the result of queryAudioMedia to audioFiles.
 */
internal fun MainActivity.loadAudioFiles() {
    audioFiles = queryAudioMedia()
}
