/*
 * Extends the public native ad with what mediation code needs internally: a reporting context,
 * asset requirements checked against a publisher's view, network-built views and click
 * registration. onDestroy() is a cleanup hook, and BaseInternalNativeAd calls it from destroy()
 * after the destroy report.
 */
package com.fyber.fairbid.ads.nativead.internal

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdView

internal interface InternalNativeAd : NativeAd {

    var reportingContext: NativeAdReportingContext?
    fun setReportingContextInternal(ctx: NativeAdReportingContext?)

    val requiredNativeAdAssets: Set<NativeAdAsset>?
    fun collectMissingPublisherAssets(view: NativeAdView): List<NativeAdAsset>?

    val iconDrawable: Drawable?

    fun getMediaView(context: Context): View?
    fun getAdChoicesView(context: Context): View?

    fun registerViewForInteraction(container: ViewGroup, clickableViews: List<View>)

    fun onDestroy()
}
