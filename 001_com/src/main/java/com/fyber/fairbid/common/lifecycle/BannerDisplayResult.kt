/*
 * Display result that always identifies itself as coming from a banner.
 */
package com.fyber.fairbid.common.lifecycle

class BannerDisplayResult(error: DisplayResult.Error) : DisplayResult(error) {
    override fun isBannerResult(): Boolean {
        return true
    }
}
