package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.DisplayManagerImpl
import com.fyber.fairbid.ImpressionDataUnavailable
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import java.util.Locale

/**
 * A singleton that is used for interaction with rewarded placements.
 * Allows the user to request and show ads, as well as subscribe to rewarded-specific publisher callbacks.
 */
object Rewarded : AdHandler() {
    private val AD_TYPE: Constants.AdType = Constants.AdType.REWARDED

    /**
     * Request an ad from a rewarded placement.
     *
     * @param placementId The placement ID to use.
     * @param requestOptions Options to apply to the request.
     */
    @JvmStatic
    @JvmOverloads
    fun request(placementId: String, requestOptions: RequestOptions? = null) {
        // If the SDK is not started, nothing is requested. handlePlacement hands the action the
        // placement ID as an Int.
        if (!FairBid.assertStarted()) return
        handlePlacement(placementId) { requestAd(requestOptions, it) }
    }

    /**
     * Tries to show an ad from a rewarded placementId.
     *
     * @param placementId The placement ID to use.
     * @param activity The activity to display the ad on.
     */
    @JvmStatic
    fun show(placementId: String, activity: Activity?) =
        show(placementId, null, activity)

    /**
     * Tries to show an ad from a rewarded placementId.
     *
     * @param placementId The placement ID to use.
     * @param activity The activity to display the ad on.
     * @param rewardedOptions Options to apply to the display.
     */
    @JvmStatic
    fun show(placementId: String, rewardedOptions: ShowOptions?, activity: Activity?) {
        // Before start, show does nothing and the activity argument is never used.
        if (!FairBid.assertStarted()) return
        handlePlacement(placementId) { this.showAd(rewardedOptions, it) }
    }

    /**
     * @return true if an ad is available to show for this placement.
     */
    @JvmStatic
    fun isAvailable(placementId: String): Boolean {
        val parsedId = Utils.parseId(placementId)
        // parseId returns -1 for an ID that cannot be used. That case is logged and reported as
        // unavailable.
        return if (parsedId != -1) {
            // The start check runs only for parsed IDs, so a bad ID is logged even before start.
            FairBid.assertStarted() && DeviceInfo.adsManager.isAvailable(parsedId, AD_TYPE)
        } else {
            Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
            false
        }
    }

    /**
     * @return an [ImpressionData] object with information about the current displayed Ad with placementId.
     * @param placementId the placement ID in question.
     */
    @JvmStatic
    fun getImpressionData(placementId: String): ImpressionData {
        // Unlike isAvailable, the start check comes first. Both failure paths return the same
        // placeholder with zero values.
        return if (FairBid.assertStarted()) {
            val parsedId = Utils.parseId(placementId)
            if (parsedId != -1) {
                DeviceInfo.adsManager.getImpressionData(parsedId, AD_TYPE)
            } else {
                Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
                ImpressionDataUnavailable(AD_TYPE.placementType, 0, null, "0")
            }
        } else {
            Logger.debug("The SDK is not started yet")
            // Placeholder impression data when none can be looked up
            ImpressionDataUnavailable(AD_TYPE.placementType, 0, null, "0")
        }
    }

    /**
     * The current impression depth.
     */
    @JvmStatic
    val impressionDepth: Int
        get() {
            // Before start the depth reads as 0 instead of querying the ads manager.
            return if (FairBid.assertStarted()) {
                DeviceInfo.adsManager.getImpressionDepth(AD_TYPE)
            } else {
                0
            }
        }

    /**
     * Notifies the SDK that its ad cannot be displayed since it received a bid loss.
     * @param placementId the placement ID in question
     * @param reason the [LossNotificationReason] loss reason.
     */
    @JvmStatic
    fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        if (!FairBid.assertStarted()) return
        handlePlacement(placementId) { sendLossNotification(reason, it) }
    }

    /**
     * Set publisher callback listener for events
     */
    @JvmStatic
    fun setRewardedListener(listener: RewardedListener?) {
        // There is no start check, so a listener can be set before the SDK starts.
        DeviceInfo.rewardedListenerHolder.listener.set(listener)
    }

    /**
     * Enable auto-requesting of ads for a specific placement.
     *
     * @param placementId The placement ID to enable auto-requesting for.
     */
    @JvmStatic
    fun enableAutoRequesting(placementId: String) {
        // Auto-requesting can also be toggled before start, since neither toggle checks it.
        handlePlacement(placementId) { enableAutoRequest(it) }
    }

    /**
     * Disable auto-requesting of ads for a specific placement.
     *
     * @param placementId The placement ID to disable auto-requesting for.
     */
    @JvmStatic
    fun disableAutoRequesting(placementId: String) {
        // The method reference receives the same Int ID that the lambdas above get.
        handlePlacement(placementId, ::disableAutoRequest)
    }

    private fun requestAd(requestOptions: RequestOptions?, placementId: Int) {
        DeviceInfo.adsManager.requestAd(AD_TYPE, placementId, requestOptions)
    }

    /**
     * The cast throws ClassCastException if displayManager is another implementation.
     */
    private fun showAd(showOptions: ShowOptions?, placementId: Int) {
        (DeviceInfo.displayManager as DisplayManagerImpl).showAd(AD_TYPE, placementId, showOptions)
    }

    private fun enableAutoRequest(placementId: Int) {
        // The cast throws ClassCastException if the controller is not an AutoRequestController.
        val autoRequestController = DeviceInfo.autoRequestController as AutoRequestController
        Logger.debug("AutoRequestController - Enabling auto-request for $placementId...")
        // Enabling writes the map entry directly, while disabling goes through the controller's
        // disableAutoRequest.
        autoRequestController.autoRequestEnabled[placementId] = true
    }

    private fun disableAutoRequest(placementId: Int) {
        (DeviceInfo.autoRequestController as AutoRequestController).disableAutoRequest(placementId)
    }

    private fun sendLossNotification(reason: LossNotificationReason, placementId: Int) {
        DeviceInfo.adsManager.sendLossNotification(AD_TYPE, placementId, reason)
    }
}
