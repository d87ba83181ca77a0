/*
 * Adds each reported profile size to a shared long total and records the latest size under
 * "profile_size".
 */
package com.jalderix

import kotlin.jvm.internal.Ref

class ProfileSizeAction(private val totalSize: Ref.LongRef, private val sizes: HashMap<String, Any>) : (Long) -> Unit {

    override fun invoke(size: Long) {
        this.addProfileSize(size)
    }

    fun addProfileSize(longSize: Long) {
        totalSize.element += longSize
        sizes["profile_size"] = longSize
    }
}
