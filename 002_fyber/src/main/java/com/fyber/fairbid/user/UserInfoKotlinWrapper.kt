/*
 * Sets the child flag on the shared UserInfo instance from Java or Kotlin.
 */
package com.fyber.fairbid.user

object UserInfoKotlinWrapper {

    @JvmStatic
    fun setIsChild(isChild: Boolean) {
        synchronized(UserInfo::class.java) {
            // Only this lookup holds the lock; the flag is set after release.
            UserInfo.instance
        }.isChild = isChild
    }
}
