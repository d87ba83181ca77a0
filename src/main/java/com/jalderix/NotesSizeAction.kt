/*
 * Adds each reported notes size to a shared long total and records the latest size under
 * "notes_size".
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class NotesSizeAction(private val totalSize: Ref.LongRef, private val sizes: HashMap<String, Any>) : (Long) -> Unit {

    override fun invoke(size: Long) {
        this.addNotesSize(size)
    }

    fun addNotesSize(longSize: Long) {
        totalSize.element += longSize
        sizes["notes_size"] = longSize
    }
}
