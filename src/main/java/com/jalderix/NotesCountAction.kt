/*
 * Adds each reported note count into a shared integer total held by reference.
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class NotesCountAction(private val totalCount: Ref.IntRef) : (Int) -> Unit {

    override fun invoke(count: Int) {
        this.addNotesCount(count)
    }

    fun addNotesCount(intSize: Int) {
        totalCount.element += intSize
    }
}
