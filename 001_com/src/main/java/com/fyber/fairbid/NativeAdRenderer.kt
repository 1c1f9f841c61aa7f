/*
 * Builds the on-screen form of a native ad. The SDK layout is inflated, its title, body,
 * call-to-action, icon, media, ad choices and advertiser views are assigned to the NativeAdView,
 * and that view replaces whatever the container held. onBind runs only after the view has been
 * added to the container.
 */
package com.fyber.fairbid

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.nativead.internal.InternalNativeAd
import com.fyber.fairbid.sdk.R

/**
 * Renders a loaded [NativeAd] into a [NativeAdView].
 */
internal object NativeAdRenderer {

  /**
   * Convenience wrapper around [inflateAndBind] for the common case
   * where the caller has no extra work to perform once the ad is bound.
   */
  @JvmStatic
  fun render(view: NativeAdView, ad: InternalNativeAd, context: Context, container: ViewGroup) =
    inflateAndBind(view, ad, context, container) {}

  /**
   * Inflates the SDK-owned `fb_native_ad_content` layout into [view], assigns its asset
   * views to [view], attaches [view] to [container] and finally invokes [onBind].
   * The star rating factory is only set when the layout contains a rating bar.
   */
  @JvmStatic
  fun inflateAndBind(
    view: NativeAdView,
    ad: NativeAd,
    context: Context,
    container: ViewGroup,
    onBind: () -> Unit
  ) {
    val inflater = LayoutInflater.from(context)
    // Inflating with view as the parent but without attaching takes layout params from view, and
    // the addView call below does the actual attaching.
    val content = inflater.inflate(R.layout.fb_native_ad_content, view, false)

    view.titleView = content.findViewById<TextView>(R.id.fb_native_title)
    view.bodyView = content.findViewById<TextView>(R.id.fb_native_body)
    view.callToActionView = content.findViewById<TextView>(R.id.fb_native_cta)
    view.iconView = content.findViewById<ImageView>(R.id.fb_native_icon)
    view.mediaView = content.findViewById<FrameLayout>(R.id.fb_native_media)
    view.adChoicesView = content.findViewById<FrameLayout>(R.id.fb_native_ad_choices)
    view.advertiserView = content.findViewById<TextView>(R.id.fb_native_advertiser)
    // The factory reuses this single RatingBar on every call, so a rating of 4.5 sets the bar to
    // 4.5f and returns that same bar.
    content.findViewById<RatingBar>(R.id.fb_native_rating_bar)?.let {
      view.starRatingViewFactory = NativeAdView.StarRatingViewFactory { rating -> (it.apply { this.rating = rating.toFloat() }) }
    }

    view.addView(content)
    view.setNativeAd(ad)
    // Clearing the container first leaves it holding only this ad view.
    container.removeAllViews()
    // Full width, height wrapping the ad content.
    container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    onBind()
  }
}
