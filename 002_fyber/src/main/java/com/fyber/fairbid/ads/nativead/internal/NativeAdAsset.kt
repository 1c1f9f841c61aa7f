/*
 * Lists each native ad asset that can be required or missing, each paired with a snake_case string
 * key.
 */
package com.fyber.fairbid.ads.nativead.internal

enum class NativeAdAsset(val key: String) {
    TITLE("title"),
    BODY("body"),
    ICON("icon"),
    MEDIA_VIEW("media_view"),
    AD_CHOICES("ad_choices"),
    CALL_TO_ACTION("call_to_action"),
    ADVERTISER("advertiser"),
    PRICE("price"),
    STORE("store"),
    STAR_RATING("star_rating")
}
