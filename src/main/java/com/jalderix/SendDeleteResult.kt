package com.jalderix

import io.flutter.plugin.common.MethodChannel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes on the IO dispatcher; a cast failure in deleteListedFiles is thrown here, so success is
 * never sent.
 */
internal suspend fun MainActivity.sendDeleteResult(listRef: Ref.ObjectRef<*>, result: MethodChannel.Result) {
    withContext(Dispatchers.IO) {
        deleteListedFiles(listRef)
    }

    // Replies with the isDeleteSucceeded value read after deletion has finished.
    result.success(isDeleteSucceeded)
}
