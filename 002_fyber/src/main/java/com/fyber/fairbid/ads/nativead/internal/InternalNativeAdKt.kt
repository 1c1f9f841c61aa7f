/*
 * Writes the resolved text and numeric fields of a native ad to the debug log, one per line, after
 * the caller's tag.
 */
@file:JvmName("InternalNativeAdKt")

package com.fyber.fairbid.ads.nativead.internal

import com.fyber.fairbid.internal.Logger

internal fun InternalNativeAd.logResolvedNativeAdProperties(tag: String) {
    Logger.debug(
        "$tag - resolved NativeAd assets:\nplacementId=$placementId,\ntitle=$title,\nbody=$body,\ncallToAction=$callToAction," +
                "\nadvertiser=$advertiser,\nstore=$store,\nprice=$price,\nstarRating=$starRating,\nmediaAspectRatio=" +
                "$mediaAspectRatio"
    )
}
