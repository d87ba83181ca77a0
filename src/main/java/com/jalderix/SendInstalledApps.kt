/*
 * Loads installed apps on the IO dispatcher, then replies to the method call with
 * installedAppList.
 */
package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendInstalledApps(result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        loadInstalledApps()
    }

    // Sent only after loadInstalledApps has assigned installedAppList.
    result.success(installedAppList)
}
