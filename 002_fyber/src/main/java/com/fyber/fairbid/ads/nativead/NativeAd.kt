package com.fyber.fairbid.ads.nativead

import com.fyber.fairbid.ads.ImpressionData

/**
 * Represents an Native ad.
 */
public interface NativeAd {

    /**
     * The placement ID of this ad
     */
    public val placementId: String

    /**
     * The ad listener to receive ad events.
     */
    public var adListener: NativeAdListener?

    /**
     * Represents an Native ad's title
     */
    public val title: String?

    /**
     * Represents an Native ad's body
     */
    public val body: String?

    /**
     * Represents the label for an Native ad's call-to-action (CTA) button
     */
    public val callToAction: String?

    /**
     * Represents an Native the advertiser.
     */
    public val advertiser: String?

    /**
     * Represents an Native ad's star rating
     */
    public val starRating: Double?

    /**
     * Represents the Native ad's app store name
     */
    public val store: String?

    /**
     * Represents the app's price
     */
    public val price: String?

    /**
     * The aspect ratio of an Native ad's media content
     */
    public val mediaAspectRatio: Float?

    /**
     * The data associated with this ad's impression.
     */
    public val impressionData: ImpressionData

    /**
     * Call to destroy the ad object and release its internal resources.
     */
    public fun destroy()
}
