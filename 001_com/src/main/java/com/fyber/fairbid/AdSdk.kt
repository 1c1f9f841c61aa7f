/*
 * The SDK module an analytics event or a start report belongs to.
 */
package com.fyber.fairbid

enum class AdSdk {
    FAIRBID,
    OFFERWALL
}
