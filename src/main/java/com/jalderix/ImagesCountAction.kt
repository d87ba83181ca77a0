/*
 * Adds each reported image count into a shared integer total held by reference.
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class ImagesCountAction(private val totalCount: Ref.IntRef) : (Int) -> Unit {

    override fun invoke(count: Int) {
        this.addImagesCount(count)
    }

    fun addImagesCount(intSize: Int) {
        totalCount.element += intSize
    }
}
