/*
 * Holds a mutable map of untyped entries next to a clock helper.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

internal class ClockedMapStore(private val clockHelper: Utils.ClockHelper) {
    val entries: MutableMap<Any, Any> = mutableMapOf()
}
