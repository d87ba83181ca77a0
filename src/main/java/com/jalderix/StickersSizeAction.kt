/*
 * Adds each reported stickers size to a shared long total and records the latest size under
 * "stickers_size".
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class StickersSizeAction(private val totalSize: Ref.LongRef, private val sizes: HashMap<String, Any>) : (Long) -> Unit {

    override fun invoke(size: Long) {
        this.addStickersSize(size)
    }

    fun addStickersSize(longSize: Long) {
        totalSize.element += longSize
        sizes["stickers_size"] = longSize
    }
}
