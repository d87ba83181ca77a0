package com.jalderix

/**
 * Stores the result of listStoragePaths so sendStoragePaths can return it.
 */
internal fun MainActivity.loadStoragePaths() {
    storagePathList = listStoragePaths()
}
