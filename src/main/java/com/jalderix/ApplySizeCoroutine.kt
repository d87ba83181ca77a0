package com.jalderix

/**
 * Stores the result of listStoragePaths so setupSize can return it.
 */
internal fun MainActivity.applySize() {
    storagePathList = listStoragePaths()
}
