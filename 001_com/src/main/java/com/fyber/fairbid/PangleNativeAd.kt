/*
 * Adapts a Pangle native ad to the SDK's internal native-ad interface. Text fields are read
 * straight from the ad's optional data object. The icon is turned into a drawable at construction,
 * because Pangle supplies only a URL and a size. Media and logo views are handed out after being
 * detached from any old parent. The required-asset and missing-asset checks both branch on the
 * same media type: video ads need a title and a media view, while app ads need a title and either
 * an icon or a media view. Registration logs the data, then passes the container and clickable
 * views to Pangle with the display listener, and onDestroy drops the icon reference.
 */
package com.fyber.fairbid

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData.PAGNativeMediaType.MEDIA_TYPE_APP
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData.PAGNativeMediaType.MEDIA_TYPE_VIDEO
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.nativead.internal.BaseInternalNativeAd
import com.fyber.fairbid.ads.nativead.internal.NativeAdAsset
import com.fyber.fairbid.internal.DrawableLoader
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger

/**
 * [BaseInternalNativeAd] backed by a Pangle [PAGNativeAd].
 */
internal class PangleNativeAd(
    private val pagNativeAd: PAGNativeAd,
    private val interactionListener: PangleAdDisplayListener,
    placementId: String,
    context: Context
) : BaseInternalNativeAd() {

    /**
     * Read once at construction and used by every getter. When Pangle returns no data, all text
     * getters return null and the asset rules fall to the title-only branch.
     */
    private val pagNativeAdData: PAGNativeAdData? = pagNativeAd.nativeAdData

    /**
     * Pangle only provides the app icon as a URL, so a pre-sized drawable is created here
     * (and filled in once downloaded) for [iconDrawable].
     */
    override var iconDrawable: Drawable?
        private set

    init {
        // The local copies let the null checks smart-cast. Data, icon info and URL must all be
        // present; otherwise no load is started and iconDrawable stays null.
        val data = pagNativeAdData
        val iconInfo = data?.icon
        val iconUrl = iconInfo?.imageUrl
        iconDrawable = if (data != null && iconInfo != null && iconUrl != null) {
            val appInfo = FairBidInternal
            // loadPreSized gets the icon's declared width and height, so the drawable has its size
            // before the image arrives; both FairBid executors are passed along with the parsed
            // URI.
            DrawableLoader.loadPreSized(
                context,
                Uri.parse(iconUrl),
                iconInfo.width,
                iconInfo.height,
                appInfo.backgroundExecutor(),
                appInfo.mainThreadExecutor()
            ).also {
                Logger.debug("PangleNativeAd - app icon placeholder created (${iconInfo.width}x${iconInfo.height}); downloading $iconUrl")
            }
        } else {
            null
        }
    }

    /**
     * Returns the placement given by the caller, not a value taken from Pangle.
     */
    override val placementId: String = placementId

    override val title: String? get() = pagNativeAdData?.title

    override val body: String? get() = pagNativeAdData?.description

    override val callToAction: String? get() = pagNativeAdData?.buttonText

    /**
     * These five getters always return null, and the resolved-values log in
     * registerViewForInteraction prints them as fixed null text to match.
     */
    override val advertiser: String? get() = null

    override val starRating: Double? get() = null

    override val store: String? get() = null

    override val price: String? get() = null

    override val mediaAspectRatio: Float? get() = null

    /**
     * Per media type:
     * - VIDEO → {TITLE, MEDIA_VIEW}
     * - APP → TITLE plus MEDIA_VIEW if available, else ICON if available, else both
     * - anything else → {TITLE}
     */
    override val requiredNativeAdAssets: Set<NativeAdAsset> get() =
        when (pagNativeAdData?.mediaType) {
            // A shared set from the companion, so no new set is built per call.
            MEDIA_TYPE_VIDEO -> VIDEO_REQUIRED_ASSETS
            MEDIA_TYPE_APP -> buildSet<NativeAdAsset> {
                add(NativeAdAsset.TITLE)
                // Availability is judged from the ad data, not from the loaded drawable, and an
                // icon counts as present whenever its URL is non-null. Example: an app ad with no
                // media view but an icon URL yields {TITLE, ICON}.
                val hasMediaView = pagNativeAdData?.mediaView != null
                val hasIcon = pagNativeAdData?.icon?.imageUrl != null
                when {
                    // MEDIA_VIEW takes precedence when both exist, so an ad with both yields
                    // {TITLE, MEDIA_VIEW} and the icon is not required.
                    hasMediaView -> add(NativeAdAsset.MEDIA_VIEW)
                    hasIcon -> add(NativeAdAsset.ICON)
                    else -> {
                        // Neither is available: request both.
                        add(NativeAdAsset.MEDIA_VIEW)
                        add(NativeAdAsset.ICON)
                    }
                }
            }
            else -> TITLE_ONLY_ASSETS
        }

    /**
     * Reports the assets that the publisher's view does not bind for this ad's media type.
     */
    override fun collectMissingPublisherAssets(view: NativeAdView): List<NativeAdAsset> = buildList {
        // The title view is checked for every media type, including when the data is null.
        if (view.titleView == null) {
            add(NativeAdAsset.TITLE)
        }
        when (pagNativeAdData?.mediaType) {
            MEDIA_TYPE_VIDEO -> {
                if (view.mediaView == null) {
                    add(NativeAdAsset.MEDIA_VIEW)
                }
            }
            // Unlike requiredNativeAdAssets, this ignores which of icon or media the ad itself
            // has: binding either view satisfies an app ad.
            MEDIA_TYPE_APP -> {
                // At least one of ICON or MEDIA_VIEW must be bound; if both are null,
                // surface both as missing.
                if (view.iconView == null && view.mediaView == null) {
                    add(NativeAdAsset.ICON)
                    add(NativeAdAsset.MEDIA_VIEW)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns Pangle's media view, detached from any previous parent, or `null` if there is none.
     */
    override fun getMediaView(context: Context): View? {
        // Removing the view from its old parent lets the caller add it to a new layout, since
        // Android throws IllegalStateException when adding a view that still has a parent.
        // Repeated calls return the same instance.
        return pagNativeAdData?.mediaView?.also { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    /**
     * Returns Pangle's ad logo view, detached from any previous parent, or `null` if there is none.
     */
    override fun getAdChoicesView(context: Context): View? {
        // Applies the same detaching as getMediaView to the data's adLogoView; adChoicesView is
        // only logged, never returned.
        return pagNativeAdData?.adLogoView?.also { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    /**
     * Logs the raw Pangle data and the values resolved from it, then registers the views
     * with Pangle, reporting interactions to [interactionListener].
     */
    override fun registerViewForInteraction(container: ViewGroup, clickableViews: List<View>) {
        // The container's context; the second log message reads the views from the data directly
        // so that they stay in their current parents.
        val ctx = container.context
        // Both messages are built before Logger.debug is called, so this string work happens on
        // every registration.
        Logger.debug(
            buildString {
                appendLine("PangleNativeAd - raw PAGNativeAdData [placement=$placementId]:")
                appendLine("  title=${pagNativeAdData?.title}")
                appendLine("  description=${pagNativeAdData?.description}")
                appendLine("  buttonText=${pagNativeAdData?.buttonText}")
                appendLine("  mediaType=${pagNativeAdData?.mediaType}")
                appendLine("  icon.imageUrl=${pagNativeAdData?.icon?.imageUrl}")
                appendLine("  icon.width=${pagNativeAdData?.icon?.width}")
                appendLine("  icon.height=${pagNativeAdData?.icon?.height}")
                appendLine("  icon.drawable=$iconDrawable (Pangle requries publishers to load the icon URL. Our adapter is taking on that burden)")
                appendLine("  mediaView=${pagNativeAdData?.mediaView}")
                appendLine("  adChoicesView=${pagNativeAdData?.adChoicesView}")
                appendLine("  adLogoView=${pagNativeAdData?.adLogoView}")
            }
        )

        Logger.debug(
            buildString {
                appendLine("PangleNativeAd - resolved InternalNativeAd [placement=$placementId]:")
                appendLine("  title=$title")
                appendLine("  body=$body")
                appendLine("  callToAction=$callToAction")
                appendLine("  advertiser=null")
                appendLine("  starRating=null")
                appendLine("  store=null")
                appendLine("  price=null")
                appendLine("  iconDrawable=$iconDrawable")
                appendLine("  mediaAspectRatio=null")
                appendLine("  getMediaView()=${pagNativeAdData?.mediaView}")
                appendLine("  getAdChoicesView()=${pagNativeAdData?.adLogoView}")
            }
        )

        // clickableViews is passed for both view-list parameters and null for the remaining view
        // argument; interactionListener receives Pangle's callbacks.
        pagNativeAd.registerViewForInteraction(container, clickableViews, clickableViews, null, interactionListener)
    }

    override fun onDestroy() {
        // Only the icon reference is cleared; the Pangle ad object and its views are left as they
        // are.
        iconDrawable = null
    }

    private companion object {
        /**
         * Fixed sets shared by all instances and returned directly, so callers get the same object
         * on each call.
         */
        val VIDEO_REQUIRED_ASSETS: Set<NativeAdAsset> = setOf(NativeAdAsset.TITLE, NativeAdAsset.MEDIA_VIEW)
        val TITLE_ONLY_ASSETS: Set<NativeAdAsset> = setOf(NativeAdAsset.TITLE)
    }
}
