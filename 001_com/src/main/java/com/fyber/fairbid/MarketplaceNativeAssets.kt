/*
 * The native assets a Marketplace native ad is rendered with, which the publisher's NativeAdView is
 * expected to bind: title, body, call to action, icon and media view. The ad has no store and no
 * AdChoices view of its own, so those are not required.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset

internal object MarketplaceNativeAssets {
    val requiredAssets: Set<NativeAdAsset> = setOf(
        NativeAdAsset.TITLE,
        NativeAdAsset.BODY,
        NativeAdAsset.CALL_TO_ACTION,
        NativeAdAsset.ICON,
        NativeAdAsset.MEDIA_VIEW
    )
}
