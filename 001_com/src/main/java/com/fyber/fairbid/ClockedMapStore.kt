/*
 * Holds a mutable map of untyped entries next to a clock helper.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

class ClockedMapStore(val clockHelper: Utils.ClockHelper) {
    val timestamps: MutableMap<Any, Any> = mutableMapOf()
}
