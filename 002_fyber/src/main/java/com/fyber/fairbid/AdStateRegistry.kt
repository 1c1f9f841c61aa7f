/*
 * Bundles the app context and screen helper with three mutable, string-keyed caches: bids, fetched
 * placements, and float values for display.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.internal.utils.ScreenUtils

internal class AdStateRegistry(
        val context: Context,
        val screenUtils: ScreenUtils
) {
    val bidCache = mutableMapOf<String, Bid>()
    val fetchCache = mutableMapOf<String, AdPlacement>()
    val displayCache = mutableMapOf<String, Float>()
}
