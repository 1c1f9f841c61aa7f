/*
 * Pairs an ext JSON string with the ScreenUtils used alongside it.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.utils.ScreenUtils

internal class ExtJsonScreenParams(
    val extJsonString: String,
    val screenUtils: ScreenUtils
)
