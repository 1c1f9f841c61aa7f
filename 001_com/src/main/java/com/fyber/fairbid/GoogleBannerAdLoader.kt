/*
 * Loads Google banner ads and returns a future for the result. load first answers programmatic
 * requests that the adapter cannot serve with an already completed no-fill failure. Otherwise it
 * passes the base bundle and banner options to the adapter's helper, builds the ad request, and
 * switches to the UI thread to create the AdView. The view's listener receives the future, so the
 * outcome arrives after load has returned.
 */
package com.fyber.fairbid

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import java.util.concurrent.ExecutorService

internal class GoogleBannerAdLoader(
    private val baseBundle: Bundle,
    private val context: Context,
    private val uiThreadExecutorService: ExecutorService,
    private val screenUtils: ScreenUtils,
    private val googleBaseNetworkAdapter: GoogleBaseNetworkAdapter<*, *>
) : TpnAdLoader {

    private val loggerTag = googleBaseNetworkAdapter.logPrefix + "BannerAdLoader"
    private val network = googleBaseNetworkAdapter.network
    private val adRequestFactory = googleBaseNetworkAdapter.googleSdk
    private val adSizeResolver = googleBaseNetworkAdapter.testDeviceHelper
    /**
     * This is true only when the adapter is a ProgrammaticNetworkAdapter; load uses it to decide
     * whether a PMN ad can be served.
     */
    private val isProgrammatic = googleBaseNetworkAdapter is ProgrammaticNetworkAdapter

    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        Logger.debug("$loggerTag - load() called")

        val pmnAd = fetchOptions.pmnAd

        // A PMN ad with a non-programmatic adapter never reaches the SDK; a null pmnAd always
        // takes the normal path.
        if (pmnAd != null && !isProgrammatic) {
            Logger.debug("$loggerTag - load() for pmn called but it's not supported by ${googleBaseNetworkAdapter.marketingName}.\nPMN = $pmnAd")

            val settableFuture = SettableFuture.create<DisplayableFetchResult>()
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "$loggerTag - ${network.marketingName} does not support programmatic interstitials."
                    )
                )
            )

            return settableFuture
        }

        val settableFuture = SettableFuture.create<DisplayableFetchResult>()

        val bannerOptions = fetchOptions.internalBannerOptions

        // This call is made before buildRequest receives the same baseBundle, and that order is
        // kept.
        adSizeResolver.putRequestInfo(
            baseBundle,
            bannerOptions,
            context,
            screenUtils,
            fetchOptions.isHybridSetup to fetchOptions.adRequestId,
            fetchOptions.isPmnLoad
        )

        // pmnAd is null for ordinary loads, so the markup argument is null then.
        val adRequest = adRequestFactory.buildRequest(baseBundle, pmnAd?.markup)

        // View creation and loadAd run through uiThreadExecutorService, while load returns the
        // unfilled future right away.
        uiThreadExecutorService.execute {
            loadBannerView(settableFuture, adRequest, bannerOptions, fetchOptions)
        }

        return settableFuture
    }

    /**
     * Loads the banner ad on the UI thread
     */
    private fun loadBannerView(
        settableFuture: SettableFuture<DisplayableFetchResult>,
        adRequest: AdRequest,
        bannerOptions: InternalBannerOptions?,
        fetchOptions: FetchOptions
    ) {
        AdView(context).apply {
            adSize = adSizeResolver.getBannerAdSize(context, screenUtils, bannerOptions)
            adUnitId = fetchOptions.networkInstanceId
            setBackgroundColor(Color.TRANSPARENT)
            // layoutDirection exists only from API 17 (JELLY_BEAN_MR1), hence the version check;
            // older devices keep the default direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutDirection = View.LAYOUT_DIRECTION_INHERIT
            }
            // The listener is set before loadAd so no load callback is missed; it is given the
            // view, the future and the adapter's log prefix.
            adListener = BannerAdFetchListener(this, settableFuture, googleBaseNetworkAdapter.logPrefix)
            loadAd(adRequest)
        }

    }
}
