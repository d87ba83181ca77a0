/*
 * Adds each reported profile count into a shared integer total that is held by reference.
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class ProfileCountAction(private val totalCount: Ref.IntRef) : (Int) -> Unit {

    override fun invoke(count: Int) {
        this.addProfileCount(count)
    }

    fun addProfileCount(intSize: Int) {
        totalCount.element += intSize
    }
}
