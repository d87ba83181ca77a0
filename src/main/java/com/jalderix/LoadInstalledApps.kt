package com.jalderix

/**
 * Copies installedApps into installedAppList, which sendInstalledApps returns.
 */
internal fun MainActivity.loadInstalledApps() {
    installedAppList = installedApps
}
