/*
 * Wraps a loaded GMA NativeAd so FairBid can read its text, icon, rating and media aspect ratio
 * and show it inside a FairBid layout. The asset getters read straight from the GMA ad on every
 * access and need no setup. registerViewForInteraction must run before onDestroy. It moves the
 * container's children into a new GMA NativeAdView, points the GMA asset slots at the FairBid
 * asset views, binds the ad and adds the wrapper to the container. onDestroy reverses that move,
 * clears the slots and destroys the GMA ad; gmaNativeAdView is the only state linking the two
 * calls.
 */
package com.fyber.fairbid

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.nativead.internal.BaseInternalNativeAd
import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Bridges the GMA native ad ([gmaNativeAd]) to FairBid's native ad infrastructure.
 *
 * [registerViewForInteraction] wraps the children of its [container] parameter in a GMA [NativeAdView],
 * maps the FairBid asset views onto it and fills it via [gmaNativeAd].
 *
 * @param gmaNativeAd The [NativeAd] loaded from the GMA SDK.
 * @param placementId The FairBid placement ID.
 */
internal class GoogleBaseNativeAd(
    private val gmaNativeAd: NativeAd,
    override val placementId: String
) : BaseInternalNativeAd() {

    /**
     * The GMA [NativeAdView] that wraps all ad sublayers.
     * Created in [registerViewForInteraction] and removed in [onDestroy].
     */
    private var gmaNativeAdView: NativeAdView? = null

    /**
     * Logs every raw asset once, at construction. Missing optional assets print as null, and for
     * images only the count is logged.
     */
    init {
        Logger.debug("GoogleBaseNativeAd - raw GMA NativeAd assets:\n" +
                "headline=${gmaNativeAd.headline}\n" +
                "body=${gmaNativeAd.body}\n" +
                "callToAction=${gmaNativeAd.callToAction}\n" +
                "advertiser=${gmaNativeAd.advertiser}\n" +
                "store=${gmaNativeAd.store}\n" +
                "price=${gmaNativeAd.price}\n" +
                "starRating=${gmaNativeAd.starRating}\n" +
                "icon=${gmaNativeAd.icon?.uri}\n" +
                "images=${gmaNativeAd.images.size}\n" +
                "mediaAspectRatio=${gmaNativeAd.mediaContent?.aspectRatio}\n" +
                "hasVideoContent=${gmaNativeAd.mediaContent?.hasVideoContent()}\n" +
                "videoDuration=${gmaNativeAd.mediaContent?.duration}\n" +
                "mediationAdapterClassName=${gmaNativeAd.responseInfo?.mediationAdapterClassName}"
        )
    }

    override val title: String?
        get() = gmaNativeAd.headline

    override val body: String?
        get() = gmaNativeAd.body

    override val callToAction: String?
        get() = gmaNativeAd.callToAction

    override val iconDrawable: Drawable?
        get() = gmaNativeAd.icon?.drawable

    override val advertiser: String?
        get() = gmaNativeAd.advertiser

    override val starRating: Double?
        get() = gmaNativeAd.starRating

    override val store: String?
        get() = gmaNativeAd.store

    override val price: String?
        get() = gmaNativeAd.price

    /**
     * Null when the ad has no media content.
     */
    override val mediaAspectRatio: Float?
        get() = gmaNativeAd.mediaContent?.aspectRatio

    /**
     * Provides a GMA [MediaView] for the layout to host.
     */
    override fun getMediaView(context: Context): View? {
        // Returns a new MediaView on every call. registerViewForInteraction passes a MediaView to
        // GMA only when it is a direct child of the layout's media container.
        return MediaView(context)
    }

    /**
     * No separate AdChoices view is provided.
     */
    override fun getAdChoicesView(context: Context): View? = null

    /**
     * Restructures the FairBid native ad layout to GMA specs.
     */
    override fun registerViewForInteraction(container: ViewGroup, clickableViews: List<View>) {
        // Create a wrapper NativeAdView that spans the exact same area as the container.
        val gmaView = NativeAdView(container.context)
        
        // Cast container to internal FairBid NativeAdView
        val fbView = container as? com.fyber.fairbid.ads.nativead.NativeAdView
        
        // Move all children of container into our GMA wrapper view
        val children = mutableListOf<View>()
        // Children are copied to a list first because a view must have no parent before addView,
        // and removing while indexing would shift the indices.
        for (i in 0 until container.childCount) {
            children.add(container.getChildAt(i))
        }
        container.removeAllViews()
        // The original order is kept, so drawing order inside the wrapper matches the container.
        for (child in children) {
            gmaView.addView(child)
        }
        
        // Map internal FairBid layout views to their GMA counterparts
        if (fbView != null) {
            // This block runs only when the container is a FairBid NativeAdView. Otherwise the
            // children still move and the ad is still bound, but GMA gets no asset views.
            gmaView.headlineView = fbView.titleView
            gmaView.bodyView = fbView.bodyView
            gmaView.callToActionView = fbView.callToActionView
            gmaView.iconView = fbView.iconView
            gmaView.advertiserView = fbView.advertiserView
            gmaView.storeView = fbView.storeView
            gmaView.priceView = fbView.priceView
            gmaView.starRatingView = fbView.starRatingView
            
            // Use the first GMA MediaView found among the media container's children
            fbView.mediaView?.let { mediaContainer ->
                gmaView.mediaView = (0 until mediaContainer.childCount)
                    .asSequence()
                    .map { mediaContainer.getChildAt(it) }
                    .filterIsInstance<MediaView>()
                    .firstOrNull()
            }
        }

        // Called after all asset slots are assigned, so the binding covers the mapped views.
        gmaView.setNativeAd(gmaNativeAd)

        // Add our GMA wrapper back into the FairBid container pane
        container.addView(gmaView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        Logger.debug("GoogleBaseNativeAd - registerViewForInteraction completed. GMA NativeAdView injected.")

        // Stored last. onDestroy reads it to find the wrapper and its current parent.
        this.gmaNativeAdView = gmaView
    }

    override fun onDestroy() {
        // Reverse injection: restore children to their original FairBid parent
        val v = gmaNativeAdView
        // Null when registerViewForInteraction never ran or onDestroy already ran. In that case
        // nothing is detached and the GMA ad is destroyed in the else branch.
        if (v != null) {
            val parent = v.parent as? ViewGroup
            // If the wrapper has no parent, its children stay inside it, but the asset slots are
            // still cleared and the ad is still destroyed below.
            if (parent != null) {
                // 1. Collect the children of the wrapper
                val fbChildren = mutableListOf<View>()
                // Copied first for the same reason as in registerViewForInteraction.
                for (i in 0 until v.childCount) {
                    fbChildren.add(v.getChildAt(i))
                }
                
                // 2. Clear v and remove it from parent
                v.removeAllViews()
                parent.removeView(v)
                
                // 3. Re-add children to parent
                for (child in fbChildren) {
                    // Skip views that are already attached to parent
                    if (child.parent != parent) {
                        // After v.removeAllViews a child should have no parent. A child that still
                        // has a ViewGroup parent is detached from it first.
                        if (child.parent is ViewGroup) {
                            (child.parent as ViewGroup).removeView(child)
                        }
                        if (child.parent == null) {
                            // Appended after any views the parent already holds, in the wrapper's
                            // order.
                            parent.addView(child)
                        } else {
                            Logger.warn("GoogleBaseNativeAd - Skipping restore of view; still attached after detach.")
                        }
                    }
                }
            }

            // Clear all registered asset views
            v.headlineView = null
            // Clearing the slots drops the wrapper's references to the FairBid views.
            v.bodyView = null
            v.callToActionView = null
            v.iconView = null
            v.advertiserView = null
            v.storeView = null
            v.priceView = null
            v.starRatingView = null
            v.mediaView = null

            // Destroys the GMA ad once the wrapper has been taken apart.
            gmaNativeAd.destroy()
            
            // Reset so that a second onDestroy takes the else branch.
            gmaNativeAdView = null
            Logger.debug("GoogleBaseNativeAd - Native ad destroyed.")
        } else {
            gmaNativeAd.destroy()
            Logger.debug("GoogleBaseNativeAd - gmaNativeAdView was null - native ad destroyed without view cleanup.")
        }
    }
}
