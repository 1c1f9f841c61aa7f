/*
 * Wraps a bridge native ad so the mediation layer can read its text assets, media view and icon
 * through BaseInternalNativeAd. On construction it logs every raw asset. When the ad has an icon
 * URL, it hands that URL to DrawableLoader and keeps the returned drawable as iconDrawable.
 * getMediaView and registerViewForInteraction share the mediaView field: whichever runs first
 * picks or creates the view, and the other reuses it, so binding happens on the view handed to the
 * app. onDestroy runs the caller's callback and drops both the media view and the icon.
 */
package com.fyber.fairbid

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.nativead.internal.BaseInternalNativeAd
import com.fyber.fairbid.internal.FairBidInternal.AnalyticsRegistry
import com.fyber.fairbid.internal.DrawableLoader
import com.fyber.fairbid.internal.Logger
import com.fyber.inneractive.sdk.external.MediaView
import com.fyber.marketplace.fairbid.bridge.MarketplaceNativeAd

internal class MarketplaceNativeAdWrapper(
    private val bridgeNativeAd: MarketplaceNativeAd,
    private val onDestroyCallback: () -> Unit,
    override val placementId: String,
    context: Context
) : BaseInternalNativeAd() {

    /**
     * Set by getMediaView or registerViewForInteraction so both work on one instance; null before
     * either runs and again after onDestroy.
     */
    private var mediaView: com.fyber.inneractive.sdk.external.MediaView? = null

    /**
     * Set only in init, and only when an icon URL exists; otherwise it stays null.
     */
    override var iconDrawable: Drawable? = null
        private set

    init {
        Logger.debug("MarketplaceNativeAd - created instance")
        Logger.debug("MarketplaceNativeAd - raw DTX NativeAd assets:\n" +
                "adTitle=${bridgeNativeAd.getAdTitle()}\n" +
                "adDescription=${bridgeNativeAd.getAdDescription()}\n" +
                "adCallToAction=${bridgeNativeAd.getAdCallToAction()}\n" +
                "advertiserName=${bridgeNativeAd.getAdvertiserName()}\n" +
                "price=${bridgeNativeAd.getPrice()}\n" +
                "rating=${bridgeNativeAd.getRating()}\n" +
                "appIcon=${bridgeNativeAd.getAppIcon()}\n" +
                "mediaAspectRatio=${bridgeNativeAd.getMediaAspectRatio()}\n" +
                "hasMediaView=${bridgeNativeAd.getMediaView() != null}")

        // Skipped when the bridge ad has no icon URL.
        bridgeNativeAd.getAppIcon()?.let { iconUrl ->
            val analyticsRegistry = AnalyticsRegistry
            // The loader gets the registry's background executor and its main-thread executor; the
            // drawable it returns is stored as it is.
            iconDrawable =
                DrawableLoader.load(
                    context,
                    Uri.parse(iconUrl),
                    analyticsRegistry.executorService(),
                    analyticsRegistry.mainThreadExecutor()
                )
            Logger.debug("MarketplaceNativeAd - app icon placeholder created; downloading $iconUrl")
        }
    }

    override val title: String? get() = bridgeNativeAd.getAdTitle()

    override val body: String? get() = bridgeNativeAd.getAdDescription()

    override val callToAction: String? get() = bridgeNativeAd.getAdCallToAction()

    override val advertiser: String? get() = bridgeNativeAd.getAdvertiserName()

    /**
     * The bridge rating is widened to Double; a null rating stays null.
     */
    override val starRating: Double? get() = bridgeNativeAd.getRating()?.toDouble()

    /**
     * No store value is offered, so this and getAdChoicesView always return null.
     */
    override val store: String? get() = null

    override val price: String? get() = bridgeNativeAd.getPrice()

    override val mediaAspectRatio: Float? get() = bridgeNativeAd.getMediaAspectRatio()

    override fun getMediaView(context: Context): View {
        // Prefers the bridge's own media view and falls back to a new empty MediaView, so the
        // result is never null.
        val inneractiveMediaView = bridgeNativeAd.getMediaView() ?: MediaView(context)
        mediaView = inneractiveMediaView
        return inneractiveMediaView
    }

    override fun getAdChoicesView(context: Context): View? = null

    override fun registerViewForInteraction(
        container: ViewGroup,
        clickableViews: List<View>
    ) {
        // If getMediaView was never called, a MediaView is built from the container's context and
        // cached, so later calls see the same view.
        val media = mediaView ?: MediaView(container.context).also { mediaView = it }
        // Any exception from binding or registering is caught and dropped, so a failed
        // registration does not reach the caller.
        kotlin.runCatching {
            bridgeNativeAd.bindMediaView(media)
            bridgeNativeAd.registerViewsForInteraction(container, media, null, clickableViews)
        }
    }

    /**
     * The callback runs first, then the held view and icon are released.
     */
    override fun onDestroy() {
        onDestroyCallback.invoke()
        mediaView = null
        iconDrawable = null
    }
}
