/*
 * Passes an ad type and sort order to AdConfig2, with zero as the third argument.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

internal class AdTypeRequest(
    adType: Constants.AdType,
    sortOrder: Int
) : AdConfig2(
    adType,
    sortOrder,
    0
)
