/*
 * Loads one AdMob native ad and reports it through a SettableFuture. load() adds fetch extras to
 * the shared base bundle and builds the AdRequest on the calling thread. It then builds and starts
 * the AdLoader on the UI executor and returns the future at once. The AdMobNativeAdListener
 * receives the ad-listener callbacks. A loaded ad goes to onNativeAdLoaded, which wraps it as a
 * GmaNativeCachedAd and completes the future.
 */
package com.fyber.fairbid

import android.content.Context
import android.os.Bundle
import com.fyber.fairbid.ads.nativead.internal.logResolvedNativeAdProperties
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.sdk.mediation.adapter.google.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.ExecutorService

class AdMobNativeAdLoader(
        val baseBundle: Bundle,
        val context: Context,
        val uiThreadExecutorService: ExecutorService,
        googleBaseNetworkAdapter: AdMobAdapter
) : TpnAdLoader {

    val adRequestFactory = googleBaseNetworkAdapter.googleSdk
    val testDeviceHelper = googleBaseNetworkAdapter.testDeviceHelper

    val logTag = "AdMobNativeAdLoader"

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$logTag - load() called")
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()
        val nativeAdListener = AdMobNativeAdListener("AdMob", settableFuture)

        // The bundle is changed in place before the request is built from it, so this fetch's
        // extras become part of adRequest.
        testDeviceHelper.putRequestInfo(baseBundle, fetchOptions.isHybridSetup to fetchOptions.adRequestId, false)


        val adRequest: AdRequest = adRequestFactory.buildRequest(baseBundle, null)

        // The loader is built and run on the UI executor; the returned future completes later from
        // its callbacks.
        uiThreadExecutorService.execute {
            AdLoader.Builder(context, fetchOptions.networkInstanceId).apply {
                forNativeAd { nativeAd ->
                    onNativeAdLoaded(fetchOptions, nativeAdListener, nativeAd)
                }
                withAdListener(nativeAdListener)
                withNativeAdOptions(NativeAdOptions.Builder().build())
            }.build().loadAd(adRequest)

        }
        return settableFuture
    }

    private fun onNativeAdLoaded(fetchOptions: FetchOptions,
                                 nativeAdListener: AdMobNativeAdListener,
                                 nativeAd: NativeAd) {
        Logger.debug("$logTag - onNativeAdLoaded()")

        val gmaNativeCachedAd = GmaNativeCachedAd(nativeAd,
                fetchOptions.placement.id.toString(),
                nativeAdListener)

        gmaNativeCachedAd.internalNativeAd.logResolvedNativeAdProperties(logTag)

        // The listener's flag decides which callback completes the future: the ad is set only if
        // the flag was still false, and flipping it stops any later call from setting it again.
        if (nativeAdListener.failureReported.compareAndSet(false, true)) {
            nativeAdListener.fetchFuture.set(DisplayableFetchResult(gmaNativeCachedAd))
        }
    }
}
