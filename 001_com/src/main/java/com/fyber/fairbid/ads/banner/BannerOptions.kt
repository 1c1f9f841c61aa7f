/*
 * The options an app gives to Banner.show or BannerView.load: size, adaptive height, where the
 * banner goes and how it refreshes. Each setter returns the options for chaining and writes
 * into the internal options that travel with the mediation request.
 */
package com.fyber.fairbid.ads.banner

import android.view.Gravity
import com.fyber.fairbid.ads.RequestOptions
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions

class BannerOptions : RequestOptions() {
    val internalOptions = InternalBannerOptions()

    /** Shows the banner in the given size. */
    fun withSize(bannerSize: BannerSize): BannerOptions = apply {
        internalOptions.bannerSize = bannerSize
    }

    /** Lets the banner take the height the network's adaptive format needs. */
    fun setAdaptive(adaptive: Boolean): BannerOptions = apply {
        internalOptions.isAdaptive = adaptive
    }

    /** Places the banner at the top of the screen instead of the bottom. */
    fun placeAtTheTop(): BannerOptions = apply {
        internalOptions.position = Gravity.TOP
    }

    /** Chooses whether the banner refreshes on its own, only when asked, or never. */
    fun setRefreshMode(refreshMode: RefreshMode): BannerOptions = apply {
        internalOptions.refreshMode = refreshMode
    }

    /**
     * AUTO refreshes on the placement's interval, MANUAL only through Banner.refresh, OFF never.
     */
    enum class RefreshMode {
        AUTO,
        MANUAL,
        OFF
    }
}
