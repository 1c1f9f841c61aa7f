/*
 * A FrameLayout that puts a native ad's text, icon, media and AdChoices content into child views
 * the publisher assigns to it, registers those views for interaction and reports analytics about
 * the binding. setNativeAd always does its work on the main thread and turns away any ad that is
 * not an InternalNativeAd. It destroys the ad bound before, fills the slots and then, when the ad
 * has a reporting context, submits a bound event with the fill-to-bind latency. It also reports
 * the required assets the network did not supply and those the publisher gave no slot for. The
 * view holds the bound ad until the next successful bind or until destroy. The companion's two
 * collectors check one required-asset set: one against the ad's content, the other against the
 * view's slots.
 */
package com.fyber.fairbid.ads.nativead

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.AnalyticsEventType
import com.fyber.fairbid.EventSubmitter
import com.fyber.fairbid.MediationEventReporter
import com.fyber.fairbid.NetworkNameDataProvider
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset
import com.fyber.fairbid.ads.nativead.internal.NativeAdReportingContext
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils

public open class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Resolved once, when the view is constructed; the cast throws at that point if the reporter
     * is not a MediationEventReporter.
     */
    private val analytics: MediationEventReporter =
        FairBidInternal.getAnalyticsReporter() as MediationEventReporter
    /**
     * Supplies the current time that reportBound subtracts the fill timestamp from.
     */
    private val clock: Utils.ClockHelper = FairBidInternal.getClockHelper()

    /**
     * The slots are optional: binding skips null ones through safe calls. A null slot for a
     * required asset is reported as missing from the publisher, unless the ad supplies its own
     * missing-asset list.
     */
    public var titleView: TextView? = null
    public var bodyView: TextView? = null
    public var callToActionView: TextView? = null
    public var iconView: ImageView? = null
    public var mediaView: FrameLayout? = null
    public var adChoicesView: FrameLayout? = null
    public var advertiserView: TextView? = null
    public var storeView: TextView? = null
    public var priceView: TextView? = null

    /**
     * Builds the view shown for an ad's star rating.
     */
    public fun interface StarRatingViewFactory {
        /**
         * Called only when the ad has a rating, with that rating as a Double. A null result means
         * no rating view is shown.
         */
        public fun createStarRatingView(rating: Double): View?
    }

    /**
     * When this is null, STAR_RATING counts as missing from the publisher in the fallback slot
     * check, whatever starRatingView holds.
     */
    public var starRatingViewFactory: StarRatingViewFactory? = null

    /**
     * Holds the factory's result from the latest bind, or null when the ad had no rating or there
     * was no factory.
     */
    public var starRatingView: View? = null
        private set

    /**
     * The ad currently bound. setNativeAd compares against it and destroys it when another ad
     * replaces it.
     */
    private var nativeAd: InternalNativeAd? = null

    /**
     * Does nothing when the ad has no listener. The error callback is posted, so it runs after the
     * current call returns rather than inside it.
     */
    fun reportUnsupportedAd(ad: NativeAd) {
        val listener = ad.adListener ?: return
        val error = NativeAdError(
            "Unsupported NativeAd implementation",
            RequestFailure.UNKNOWN
        )
        post { listener.onError(ad.placementId, error) }
    }

    fun setNativeAd(nativeAd: NativeAd) {
        // When called off the main thread, the whole method is reposted and runs again on the main
        // thread, so views are only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { setNativeAd(nativeAd) }
            return
        }

        val currentAd = nativeAd as? InternalNativeAd
        if (currentAd == null) {
            Logger.error("NativeAdView.setNativeAd: unsupported NativeAd implementation")
            reportUnsupportedAd(nativeAd)
            return
        }

        val previousAd = this.nativeAd
        // The == comparison uses equals. Without this early return, the destroy below would
        // destroy the very ad that is being bound.
        if (currentAd == previousAd) {
            Logger.warn("NativeAdView.setNativeAd: ad already bound, ignoring")
            return
        }

        // The old ad is destroyed before the new one takes its place, because the view owns only
        // one bound ad at a time.
        previousAd?.destroy()

        this.nativeAd = currentAd

        titleView?.text = nativeAd.title
        bodyView?.text = nativeAd.body
        callToActionView?.text = nativeAd.callToAction
        advertiserView?.text = nativeAd.advertiser
        storeView?.text = nativeAd.store
        priceView?.text = nativeAd.price

        // The rating goes through the factory; a rating of 4, for example, reaches it as 4.0. If
        // the result differs from the previous view, the previous one is hidden. With no rating
        // the new view is null, so the old one is hidden and the call below has no effect.
        val previousStarRatingView = starRatingView
        val newStarRatingView = nativeAd.starRating
            ?.let { starRatingViewFactory?.createStarRatingView(it.toDouble()) }
        starRatingView = newStarRatingView
        if (newStarRatingView != previousStarRatingView) {
            previousStarRatingView?.visibility = View.GONE
        }
        starRatingView?.visibility = View.VISIBLE

        // Each view is built once here and reused for the network-missing check, so the ad does
        // not create it twice.
        val mediaView = currentAd.getMediaView(context)
        val adChoicesView = currentAd.getAdChoicesView(context)

        // Old children are removed even when the new ad has no media, so content from an earlier
        // ad does not stay on screen.
        this.mediaView?.apply {
            removeAllViews()
            if (mediaView != null) {
                addView(mediaView)
            }
        }

        this.adChoicesView?.apply {
            removeAllViews()
            if (adChoicesView != null) {
                addView(adChoicesView)
            }
        }

        // A null drawable clears any icon left from the previous ad.
        this.iconView?.setImageDrawable(currentAd.iconDrawable)

        // Only these five slots are registered, and null ones are dropped. The qualified mediaView
        // means the container slot, not the local view the network returned.
        val viewsForInteraction = listOfNotNull(
            titleView,
            bodyView,
            callToActionView,
            iconView,
            this@NativeAdView.mediaView,
        )

        currentAd.registerViewForInteraction(
            this@NativeAdView,
            viewsForInteraction
        )

        // Nothing is reported when the ad has no reporting context. The lambda parameter hides
        // View.context inside this block.
        currentAd.reportingContext?.let { context ->
            reportBound(context)
            reportAssetsNetwork(context, currentAd, mediaView, adChoicesView)
            reportAssetsPublisher(context, currentAd)
        }
    }

    private fun reportBound(context: NativeAdReportingContext) {
        // The time since fill, in milliseconds: a fill at 1000 and a bind at 1250 give a latency
        // of 250.
        val latency = clock.currentTimeMillis - context.fillTimestampMs
        val mediationRequest = context.mediationRequest
        val networkName = context.networkName

        val event = analytics.applyAutoRequestFlag(
            analytics.eventFactory.create(AnalyticsEventType.NATIVE_AD_BOUND),
            mediationRequest.adType,
            mediationRequest.placementId
        ).apply {
            requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
            networkInfo = NetworkNameDataProvider(networkName)

            customParams["latency"] = latency
        }
        EventSubmitter.submit(analytics.eventSender, event, "event", event, false)
    }

    private fun reportAssetsNetwork(
        context: NativeAdReportingContext,
        nativeAd: InternalNativeAd,
        mediaView: View?,
        adChoicesView: View?
    ) {
        // An empty requirement set means nothing is checked and no event is sent.
        if (context.requiredAssets.isEmpty()) {
            return
        }

        val missing = collectMissingFromNetwork(
            required = context.requiredAssets,
            nativeAd = nativeAd,
            prefetchedMediaView = mediaView,
            prefetchedAdChoicesView = adChoicesView,
        )

        // An event is sent only when at least one required asset is missing.
        if (missing.isEmpty()) {
            return
        }

        val mediationRequest = context.mediationRequest
        val networkName = context.networkName

        val event = analytics.applyAutoRequestFlag(
            analytics.eventFactory.create(AnalyticsEventType.NATIVE_ASSET_MISSING_FROM_NETWORK),
            mediationRequest.adType,
            mediationRequest.placementId
        ).apply {
            requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
            networkInfo = NetworkNameDataProvider(networkName)

            // Only the assets' keys are sent, in the order the collector checks them.
            customParams["missing_assets"] = missing.map { it.key }
        }
        EventSubmitter.submit(analytics.eventSender, event, "event", event, false)
    }

    private fun reportAssetsPublisher(
        context: NativeAdReportingContext,
        nativeAd: InternalNativeAd
    ) {
        // The ad's own missing-asset list is used when it is not null; only a null result falls
        // back to checking the view's slots. An empty list from the ad therefore means nothing is
        // missing.
        val missingHostAssets = nativeAd.collectMissingPublisherAssets(this)
            ?: collectMissingFromPublisher(context.requiredAssets, this)

        if (missingHostAssets.isEmpty()) {
            return
        }

        val mediationRequest = context.mediationRequest
        val networkName = context.networkName

        val event = analytics.applyAutoRequestFlag(
            analytics.eventFactory.create(AnalyticsEventType.NATIVE_ASSET_MISSING_FROM_PUBLISHER),
            mediationRequest.adType,
            mediationRequest.placementId
        ).apply {
            requestInfo = MediationEventReporter.buildRequestInfo(mediationRequest)
            networkInfo = NetworkNameDataProvider(networkName)

            customParams["missing_assets"] = missingHostAssets.map { it.key }
        }
        EventSubmitter.submit(analytics.eventSender, event, "event", event, false)
    }

    /**
     * This clears the bound ad but leaves the views' content in place. Binding the same ad again
     * afterwards passes the equality check, because nativeAd is now null.
     */
    fun destroy() {
        nativeAd?.destroy()
        nativeAd = null
    }

    companion object {
        /**
         * Read only through the test accessor below.
         */
        private val ALL_NATIVE_ASSETS: Set<NativeAdAsset> = NativeAdAsset.entries.toSet()

        internal fun getALL_NATIVE_ASSETS_FOR_TESTS(): Set<NativeAdAsset> = ALL_NATIVE_ASSETS

        /**
         * Each required asset with no slot is added, in a fixed order. STAR_RATING depends on
         * whether a factory exists, not on starRatingView. For example, required {TITLE, PRICE}
         * with only titleView set gives [PRICE].
         */
        internal fun collectMissingFromPublisher(
            required: Set<NativeAdAsset>,
            nativeAdView: NativeAdView
        ): List<NativeAdAsset> = buildList {
            if (NativeAdAsset.TITLE in required &&
                nativeAdView.titleView == null
            ) {
                add(NativeAdAsset.TITLE)
            }
            if (NativeAdAsset.BODY in required &&
                nativeAdView.bodyView == null
            ) {
                add(NativeAdAsset.BODY)
            }
            if (NativeAdAsset.ICON in required &&
                nativeAdView.iconView == null
            ) {
                add(NativeAdAsset.ICON)
            }
            if (NativeAdAsset.MEDIA_VIEW in required &&
                nativeAdView.mediaView == null
            ) {
                add(NativeAdAsset.MEDIA_VIEW)
            }
            if (NativeAdAsset.CALL_TO_ACTION in required &&
                nativeAdView.callToActionView == null
            ) {
                add(NativeAdAsset.CALL_TO_ACTION)
            }
            if (NativeAdAsset.AD_CHOICES in required &&
                nativeAdView.adChoicesView == null
            ) {
                add(NativeAdAsset.AD_CHOICES)
            }
            if (NativeAdAsset.ADVERTISER in required &&
                nativeAdView.advertiserView == null
            ) {
                add(NativeAdAsset.ADVERTISER)
            }
            if (NativeAdAsset.PRICE in required &&
                nativeAdView.priceView == null
            ) {
                add(NativeAdAsset.PRICE)
            }
            if (NativeAdAsset.STORE in required &&
                nativeAdView.storeView == null
            ) {
                add(NativeAdAsset.STORE)
            }
            if (NativeAdAsset.STAR_RATING in required &&
                nativeAdView.starRatingViewFactory == null
            ) {
                add(NativeAdAsset.STAR_RATING)
            }
        }

        /**
         * @param prefetchedMediaView Media view already generated by `setNativeAd`
         *   so we don't generate it twice.
         * @param prefetchedAdChoicesView AdChoices view already generated by `setNativeAd`.
         */
        internal fun collectMissingFromNetwork(
            required: Set<NativeAdAsset>,
            nativeAd: InternalNativeAd,
            prefetchedMediaView: View?,
            prefetchedAdChoicesView: View?,
        ): List<NativeAdAsset> = buildList {
            // Text assets count as missing when null or blank, so a title of "  " adds TITLE.
            // Media and AdChoices are judged only from the prefetched views.
            if (NativeAdAsset.TITLE in required &&
                nativeAd.title.isNullOrBlank()
            ) {
                add(NativeAdAsset.TITLE)
            }
            if (NativeAdAsset.BODY in required &&
                nativeAd.body.isNullOrBlank()
            ) {
                add(NativeAdAsset.BODY)
            }
            if (NativeAdAsset.ICON in required &&
                nativeAd.iconDrawable == null
            ) {
                add(NativeAdAsset.ICON)
            }
            if (NativeAdAsset.MEDIA_VIEW in required &&
                prefetchedMediaView == null
            ) {
                add(NativeAdAsset.MEDIA_VIEW)
            }
            if (NativeAdAsset.CALL_TO_ACTION in required &&
                nativeAd.callToAction.isNullOrBlank()
            ) {
                add(NativeAdAsset.CALL_TO_ACTION)
            }
            if (NativeAdAsset.AD_CHOICES in required &&
                prefetchedAdChoicesView == null
            ) {
                add(NativeAdAsset.AD_CHOICES)
            }
            if (NativeAdAsset.ADVERTISER in required &&
                nativeAd.advertiser.isNullOrBlank()
            ) {
                add(NativeAdAsset.ADVERTISER)
            }
            if (NativeAdAsset.PRICE in required &&
                nativeAd.price.isNullOrBlank()
            ) {
                add(NativeAdAsset.PRICE)
            }
            if (NativeAdAsset.STORE in required &&
                nativeAd.store.isNullOrBlank()
            ) {
                add(NativeAdAsset.STORE)
            }
            // Only a null rating counts as missing; a rating of 0 counts as supplied.
            if (NativeAdAsset.STAR_RATING in required &&
                nativeAd.starRating == null
            ) {
                add(NativeAdAsset.STAR_RATING)
            }
        }
    }
}
