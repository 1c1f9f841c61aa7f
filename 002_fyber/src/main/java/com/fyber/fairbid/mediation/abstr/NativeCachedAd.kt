/*
 * Cached ad that also exposes its InternalNativeAd.
 */
package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd

internal interface NativeCachedAd : CachedAd {
    public val nativeAd: InternalNativeAd
}
