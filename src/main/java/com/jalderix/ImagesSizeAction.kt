/*
 * Adds each reported image size to a shared long total and records the latest size under
 * "images_size".
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class ImagesSizeAction(private val totalSize: Ref.LongRef, private val sizes: HashMap<String, Any>) : (Long) -> Unit {

    override fun invoke(size: Long) {
        this.addImagesSize(size)
    }

    fun addImagesSize(longSize: Long) {
        totalSize.element += longSize
        sizes["images_size"] = longSize
    }
}
