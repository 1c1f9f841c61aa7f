/*
 * Turns each callback of the public ad listeners into a short line appended to a shared list,
 * which the adapter tests then poll with substring checks. listenToAll installs one listener each
 * for interstitial, rewarded and banner ads. requestAndRenderNative requests a native ad, records
 * its load or failure, attaches an ad listener and renders the ad in a view added to the
 * activity's content. Show lines of every format have the same shape, so tests tell formats apart
 * by placement id.
 */
package com.fyber

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Native
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdListener
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.rewarded.RewardedListener

/**
 * Records what the public API's listeners report for the network adapter tests, as
 * "available 2001", "show 2001 Pangle", "click 2001", "hide 2001", "completion 2002 true",
 * "unavailable 2005", "load 2003", "error 2006", "native 2004" and "native failed 2008".
 */
internal fun listenToAll(reported: MutableList<String>) {
    Interstitial.setInterstitialListener(object : InterstitialListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            // The demand source comes from the impression data, so "show 2001 Pangle" confirms
            // which network served the ad; showFullscreen awaits exactly this line.
            reported += "show $placementId ${impressionData.demandSource}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onHide(placementId: String) { reported += "hide $placementId" }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
            // This line has no demand source, and "show failure 2001" never matches an awaited
            // "show 2001 Pangle", so a failed show leaves that await unmet.
            reported += "show failure $placementId"
        }
        override fun onAvailable(placementId: String) { reported += "available $placementId" }
        override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
        // Request starts are not recorded, so no test can await them.
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
    Rewarded.setRewardedListener(object : RewardedListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onHide(placementId: String) { reported += "hide $placementId" }
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
            reported += "show failure $placementId"
        }
        override fun onAvailable(placementId: String) { reported += "available $placementId" }
        override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
        override fun onCompletion(placementId: String, userRewarded: Boolean) {
            // Both true and false are recorded, but showFullscreen with rewarded waits only for
            // "completion id true".
            reported += "completion $placementId $userRewarded"
        }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
    // Banners get no hide or availability line here, so showBanner awaits load, show and click,
    // and checks the removal through the view tree instead.
    Banner.setBannerListener(object : BannerListener {
        override fun onError(placementId: String, error: BannerError) { reported += "error $placementId" }
        override fun onLoad(placementId: String) { reported += "load $placementId" }
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            reported += "show $placementId ${impressionData.demandSource}"
        }
        override fun onClick(placementId: String) { reported += "click $placementId" }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
}

/** Requests a native ad and, once loaded, renders it in a NativeAdView in the activity's content. */
internal fun requestAndRenderNative(placementId: String, activity: Activity, reported: MutableList<String>) {
    Native.request(placementId, object : NativeAdLoadListener {
        override fun onLoad(placementId: String, nativeAd: NativeAd) {
            // Recorded before the view is built, so "native 2004" shows only that loading
            // succeeded, not that the ad was shown.
            reported += "native $placementId"
            nativeAd.adListener = object : NativeAdListener {
                override fun onShow(placementId: String, impressionData: ImpressionData) {
                    reported += "show $placementId ${impressionData.demandSource}"
                }
                override fun onClick(placementId: String) { reported += "click $placementId" }
                override fun onError(placementId: String, error: NativeAdError) { reported += "error $placementId" }
            }
            // The title, body, call-to-action and icon views are set on the NativeAdView and also
            // placed inside its one LinearLayout child, so they are both assigned and part of the
            // layout.
            val view = NativeAdView(activity).apply {
                titleView = TextView(activity)
                bodyView = TextView(activity)
                callToActionView = Button(activity)
                iconView = ImageView(activity)
                addView(LinearLayout(activity).apply {
                    listOf(titleView, bodyView, callToActionView, iconView).forEach { addView(it) }
                })
            }
            activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
            // The ad is bound only after the view has been added to the content, so it is given a
            // view that is already attached.
            view.setNativeAd(nativeAd)
        }
        // A failed load records its own line and sets no ad listener.
        override fun onFailedToLoad(placementId: String, error: NativeAdError) { reported += "native failed $placementId" }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
}
