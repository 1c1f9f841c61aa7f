/*
 * Drives one native banner test-suite item from fetch to display and keeps observers informed of
 * its loading state. loadNativeAd drops any previous view, marks the item as loading and fetches
 * the placement. The outcome reaches handleFetchResult on the main executor. On success it takes
 * the ready NativeCachedAd from the ads cache, requests a show, renders a NativeAdView into the
 * parent if one is given, and waits for the first display event to report FILL or NO_FILL.
 * Failures either post a main-thread event-bus message keyed by instanceId or go to
 * postFetchFailure.
 */
package com.fyber.fairbid

import android.view.ViewGroup

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.NativeCachedAd
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class NativeBannerCachedAd(placementData: AdPlacement, repository: TestSuiteNetworkController) :
    ViewModelItem(placementData, repository) {

    /**
     * Set from the cached ad once a successful fetch finds one; the failure paths here leave it
     * unchanged.
     */
    @JvmField
    internal var nativeAd: InternalNativeAd? = null
    /**
     * The view rendered for the current load; it is destroyed and nulled at the start of each load
     * and again when the display fails.
     */
    @JvmField
    var bannerView: NativeAdView? = null

    companion object {
        @JvmField
        var requestCount = 0
    }

    /**
     * Loads a native banner ad into the given [parent] container
     */
    fun loadNativeAd(parent: ViewGroup?) {
        // Destroying the old view first means repeated loads do not leave earlier banners in
        // place.
        bannerView?.destroy()
        bannerView = null

        isActive = true
        notifyObservers()

        // The listener runs on the main executor, so every state change and observer notification
        // below happens on that thread. If both fetchResult and throwable are null, neither branch
        // runs and isActive stays true.
        repository.fetchAd(placementData, null)
            .addListener(
                { fetchResult: FetchResult?, throwable: Throwable? ->
                    if (fetchResult != null) {
                        handleFetchResult(fetchResult, parent)
                    } else if (throwable != null) {
                        isActive = false
                        notifyObservers()

                        postFetchFailure(FetchFailure.UNKNOWN)
                    }
                },
                ViewModelItem.handlerExecutor
            )
    }

    fun handleFetchResult(fetchResult: FetchResult, parent: ViewGroup?) {
        if (!fetchResult.isSuccess) {
            isActive = false
            notifyObservers()

            val fetchFailure = fetchResult.fetchFailure

            // A no-fill is posted to the main-thread event bus instead of going through
            // postFetchFailure. Other failures, including a null fetchFailure, use
            // postFetchFailure with UNKNOWN as the fallback.
            if (fetchFailure?.errorType === RequestFailure.NO_FILL) {
                val message = EventBus.eventBusMainThread.obtainMessage(
                    10
                )
                message.obj = placementData.instanceId

                EventBus.eventBusMainThread.sendMessage(message)
            } else {
                postFetchFailure(fetchFailure ?: FetchFailure.UNKNOWN)
            }
        } else {

            // The cache lookup combines the NATIVE type, the instance id and the placement id
            // resolved for shared instances.
            val placementId = repository.placementIdProvider.placementForSharedInstances(placementData)
            val cachedAd = repository.networkAdapter.getReadyCachedAd(
                Constants.AdType.NATIVE,
                placementData.instanceId,
                placementId
            )

            // Any cached ad that is not a NativeCachedAd is treated the same as a missing one.
            val nativeAd: InternalNativeAd? = when (cachedAd) {
                is NativeCachedAd -> cachedAd.nativeAd
                else -> null
            }

            // A successful fetch with no usable native ad is reported exactly like a no-fill,
            // through the same event-bus message.
            if (nativeAd == null) {
                isActive = false
                notifyObservers()

                val message = EventBus.eventBusMainThread.obtainMessage(
                    10
                )

                message.obj = placementData.instanceId

                EventBus.eventBusMainThread.sendMessage(message)
                return
            }

            this.nativeAd = nativeAd

            // The show is requested before the view is rendered; its outcome is read only from the
            // first display event below.
            val displayResultFuture = repository.showAd(placementData)

            // Without a parent the show still runs and is reported, but no bannerView is created.
            if (parent != null) {
                val context = parent.context
                val bannerView = NativeAdView(context)

                NativeAdRenderer.render(
                    view = bannerView,
                    ad = nativeAd,
                    context = context,
                    container = parent
                )

                this.bannerView = bannerView
            }

            // Only the first display event decides the result. Success reports FILL. A failure or
            // an exception destroys the view, stores the throwable's message (null if there was
            // none) and reports NO_FILL.
            displayResultFuture.displayEventStream.firstEventFuture.addListener(
                { displayResult: DisplayResult?, throwable: Throwable?  ->
                    isActive = false
                    if (displayResult?.isSuccess == true) {
                        postFetchStatus(
                            FetchStatus.FILL,
                            placementData
                        )
                    } else {
                        bannerView?.destroy()
                        bannerView = null
                        postError(throwable?.message)

                        postFetchStatus(
                            FetchStatus.NO_FILL,
                            placementData
                        )
                    }

                    notifyObservers()
                },
                ViewModelItem.handlerExecutor
            )
        }
    }
}
