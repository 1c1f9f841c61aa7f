package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.DisplayManager
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo

/**
 * Banner facade. Every placement call except setBannerListener and impressionDepth returns early
 * when FairBid.assertStarted() is false.
 */
public object Banner : AdHandler() {

    @JvmField
    public val adType: Constants.AdType = Constants.AdType.BANNER

    /**
     * Shows a banner on the placement identified by [placementId], using default [BannerOptions].
     *
     * @param placementId of the tag you want to show a banner
     */
    @JvmStatic
    public fun show(placementId: String, activity: Activity) {
        // Delegates with a fresh default BannerOptions, so each call shows with default settings.
        show(placementId, BannerOptions(), activity)
    }

    /**
     * Shows a banner on the placement identified by [placementId].
     *
     * @param placementId of the tag you want to show a banner
     * @param options for the banner that will be displayed for this [placementId]
     */
    @JvmStatic
    public fun show(placementId: String, options: BannerOptions, activity: Activity) {
        // Returns silently when the SDK is not started; nothing is queued for later.
        if (!FairBid.assertStarted()) return

        withId(placementId) { id ->
            showBanner(options, activity, id)
        }
    }

    /**
     * Hides the banner of the placement identified by [placementId].
     *
     * @param placementId of the tag you want to hide the current banner
     */
    @JvmStatic
    public fun hide(placementId: String) {
        if (!FairBid.assertStarted()) return

        withId(placementId) { id ->
            hideBanner(id)
        }
    }

    /**
     * Method to refresh the banner of the placement identified by [placementId].
     */
    @JvmStatic
    public fun refresh(placementId: String) {
        if (!FairBid.assertStarted()) return

        withId(placementId) { id ->
            refreshBanner(id)
        }
    }

    /**
     * Method to destroy the ad for the placement identified by [placementId].
     */
    @JvmStatic
    public fun destroy(placementId: String) {
        if (!FairBid.assertStarted()) return

        withId(placementId) { id ->
            destroyBanner(id)
        }
    }

    /**
     * Method to set a [BannerListener] to receive banner callbacks.
     */
    @JvmStatic
    public fun setBannerListener(listener: BannerListener?) {
        // The listener is nullable, so null is accepted here and stored as is.
        DeviceInfo.singleton.observerList.bannerListenerRef.set(listener)
    }

    /**
     * Current banner impression depth.
     */
    @JvmStatic
    public val impressionDepth: Int
        get() = DeviceInfo.singleton.impressionDepthManager
            .getCurrentImpressionDepth(adType)

    @JvmStatic
    public fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        if (!FairBid.assertStarted()) return

        withId(placementId) {
            sendLossNotification(reason, it)
        }
    }

    private fun showBanner(options: BannerOptions, activity: Activity, id: Int) {
        val deviceInfo = DeviceInfo.singleton
        // The cast throws ClassCastException if displayManager is not a DisplayManager.
        deviceInfo.bannerManager.showAd(id, options, activity,
                deviceInfo.displayManager as DisplayManager)
    }

    private fun hideBanner(id: Int) {
        DeviceInfo.singleton.bannerManager.hide(id)
    }

    private fun refreshBanner(id: Int) {
        DeviceInfo.singleton.bannerManager.refresh(id)
    }

    private fun destroyBanner(id: Int) {
        val deviceInfo = DeviceInfo.singleton
        (deviceInfo.autoRequestController as AutoRequestController).disableAutoRequest(id)
        deviceInfo.bannerManager.destroyAd(id)
    }

    private fun sendLossNotification(reason: LossNotificationReason, id: Int) {
        // Sends the loss reason under the banner ad type for this id.
        DeviceInfo.singleton.impressionDepthManager.sendLossNotification(adType, id, reason)
    }
}
