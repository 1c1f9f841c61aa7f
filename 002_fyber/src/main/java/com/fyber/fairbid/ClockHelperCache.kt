/*
 * Pairs a clock helper with an insertion-ordered map of timestamps.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

class ClockHelperCache(val clockHelper: Utils.ClockHelper) {
    val timestamps = LinkedHashMap<Any, Any>()
}
