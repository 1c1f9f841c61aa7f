/*
 * The banner formats an app can ask for: SMART (a full-width strip sized for phone or tablet),
 * MREC (a 300x250 medium rectangle) and BANNER (the fixed 320x50 strip).
 */
package com.fyber.fairbid.ads.banner

enum class BannerSize {
    SMART,
    MREC,
    BANNER
}
