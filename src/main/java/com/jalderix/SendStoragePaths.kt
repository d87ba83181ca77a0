/*
 * Runs loadStoragePaths on the IO dispatcher, then replies to the method call with storagePathList
 * on the calling dispatcher.
 */
package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendStoragePaths(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        loadStoragePaths()
    }

    // Sends the list stored by loadStoragePaths.
    result.success(storagePathList)
}
