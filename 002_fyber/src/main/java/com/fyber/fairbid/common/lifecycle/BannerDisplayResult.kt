/*
 * Marks an error display result as a banner result so banner-only listeners accept it.
 */
package com.fyber.fairbid.common.lifecycle

internal class BannerDisplayResult(error: DisplayResult.Error) : DisplayResult(error) {
    override fun isBannerResult(): Boolean = true
}
