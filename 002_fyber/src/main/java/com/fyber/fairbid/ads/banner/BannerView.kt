package com.fyber.fairbid.ads.banner

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions

/**
 * A copy constructor for [BannerOptions].
 * The returned value won't share a reference with its source [BannerOptions].
 *
 * @param options The source of the internal data, which will be copied onto a new [BannerOptions] value.
 * @return A new BannerOptions value with the same property values as the provided [options].
 */

private fun copyBannerViewOptions(options: BannerOptions): BannerOptions =
    BannerOptions().also { newOptions ->
        val oldInternalOptions: InternalBannerOptions = options.internalOptions
        // The new BannerOptions only receives the adaptive flag and banner size, read from the
        // source's internal options, so the two never share that internal object.
        newOptions.setAdaptive(oldInternalOptions.isAdaptive)
        newOptions.withSize(oldInternalOptions.bannerSize)
    }
