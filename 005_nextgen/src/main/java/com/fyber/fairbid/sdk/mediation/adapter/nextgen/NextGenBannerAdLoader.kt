/*
 * Loads one banner per call by creating a fresh AdView from the provided context, pairing it with
 * a NextGenBannerLoadListener that holds the returned future, and passing both to
 * NextGenApiWrapper.loadBannerAd together with a newly retrieved extras bundle. The future is
 * returned at once; it is settled later by the listener, or right here if setup throws.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ContextProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.protocol.TpnAdLoader
import com.google.android.libraries.ads.mobile.sdk.banner.AdView

internal class NextGenBannerAdLoader(
    private val contextProvider: ContextProvider,
    private val screenUtils: ScreenUtils,
    private val extrasBundleRetriever: BundleExtrasRetrieverOne,
    private val nextGenApiWrapper: NextGenApiWrapper
) : TpnAdLoader {
    override fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()

        // Any exception thrown while obtaining the context, creating the view or starting the
        // request settles the future with FetchFailure.UNKNOWN, so a setup failure still completes
        // it.
        runCatching {
            val context = contextProvider.requireContext()
            val adView = AdView(context)
            val adLoadCallback = NextGenBannerLoadListener(future, adView)

            nextGenApiWrapper.loadBannerAd(
                bannerAd = adView,
                fetchOptions = fetchOptions,
                adLoadCallback = adLoadCallback,
                extrasBundle = extrasBundleRetriever(),
                screenUtils = screenUtils
            )
        }.onFailure {
            Logger.debug("NextGenBannerAdLoader - Banner ad failed to load. Error: $it")
            future.set(DisplayableFetchResult(FetchFailure.UNKNOWN))
        }

        return future
    }

}
