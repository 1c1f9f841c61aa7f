/*
 * A banner request is an AdConfig2 of type BANNER that also carries the banner index, a request id
 * and optional show options.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

internal class BannerRequest2(sortOrder: Int, val bannerIndex: Int, val requestId: String,
    val options: PlacementShowRequest?): AdConfig2(Constants.AdType.BANNER, sortOrder, 0)
