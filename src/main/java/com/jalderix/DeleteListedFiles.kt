/*
 * Casts the Ref's element to a List and passes it to deleteFilesFrom.
 */
package com.jalderix

import kotlin.jvm.internal.Ref

internal fun MainActivity.deleteListedFiles(listRef: Ref.ObjectRef<*>) {
    deleteFilesFrom(listRef.element as List<*>)
}
