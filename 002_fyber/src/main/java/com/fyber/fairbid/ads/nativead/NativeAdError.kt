package com.fyber.fairbid.ads.nativead

import com.fyber.fairbid.ads.RequestFailure

/**
 * Data class with all the information about a failure in a native ad load/show/click
 */
public data class NativeAdError(
    public val errorMessage: String?,
    public val failure: RequestFailure?
)
