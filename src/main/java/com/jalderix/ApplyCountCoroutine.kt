package com.jalderix

/**
 * Copies installedApps into audioFiles, which setupCount returns.
 */
internal fun MainActivity.applyCount() {
    audioFiles = installedApps
}
