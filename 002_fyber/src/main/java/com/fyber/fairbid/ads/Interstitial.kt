package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.FairBid
import com.fyber.fairbid.AutoRequestController
import com.fyber.fairbid.DisplayManager
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.ImpressionDataUnavailable
import java.util.Locale

/**
 * Interstitial facade. request, show and notifyLoss return early when the SDK is not started. The
 * auto-request toggles and setInterstitialListener skip that check.
 */
public object Interstitial : AdHandler() {

    @JvmField
    public val adType: Constants.AdType = Constants.AdType.INTERSTITIAL

    /**
     * Method to request ad for the next display on a placement identified by [placementId].
     *
     * @param placementId of the tag you want to request an interstitial
     */
    @JvmOverloads
    @JvmStatic
    public fun request(placementId: String, requestOptions: RequestOptions? = null) {
        if (!FairBid.assertStarted()) return

        withId(placementId) { id ->
            requestInterstitial(requestOptions, id)
        }
    }

    /**
     * Method to show a ready ad in a placement identified by [placementId].
     *
     * @param placementId of the tag you want to show an interstitial
     */
    @JvmStatic
    public fun show(placementId: String, activity: Activity?) {
        // The typed null selects the three-argument overload with no show options.
        show(placementId, null as? ShowOptions?, activity)
    }

    /**
     * Method to show a ready ad in a placement identified by [placementId].
     *
     * @param placementId of the tag you want to show an interstitial
     * @param showOptions options used when showing the ad for this [placementId]
     */
    @JvmStatic
    public fun show(placementId: String, showOptions: ShowOptions?, activity: Activity?) {
        if (!FairBid.assertStarted()) return

        withId(placementId) { id ->
            showInterstitial(showOptions, id)
        }
    }

    /**
     * Method to verify is an ad in a placement identified by [placementId] is available.
     *
     * @param placementId of the tag you want to check if there's an interstitial available
     * @return true if an ad is available to be shown, false otherwise.
     */
    @JvmStatic
    public fun isAvailable(placementId: String): Boolean {
        // parseId signals an unparsable placement ID with -1.
        val id = Utils.parseId(placementId)
        // The ID is parsed before the start check, so an invalid ID is logged as an error even
        // before start.
        return if (id != -1) {
            // assertStarted runs first; when it is false, && skips the availability lookup.
            FairBid.assertStarted() && DeviceInfo.singleton.impressionDepthManager.isIdAvailable(id, adType)
        } else {
            Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
            false
        }
    }

    /**
     * Method to return the current [ImpressionData] of an interstitial.
     *
     * @param placementId of the tag you want to know the impression data of an interstitial
     * @return the [ImpressionData] of the interstitial for this [placementId]
     */
    @JvmStatic
    public fun getImpressionData(placementId: String): ImpressionData {
        // This method never returns null. Every failure path returns ImpressionDataUnavailable
        // with zero values and a "0" string.
        val impressionData: ImpressionData

        if (FairBid.assertStarted()) {
            val id = Utils.parseId(placementId)
            impressionData = if (id != -1) {
                DeviceInfo.singleton.impressionDepthManager.getImpressionData(id, adType)
            } else {
                Logger.error(String.format(Locale.US, "Invalid placement ID: %s", placementId))
                ImpressionDataUnavailable(adType.placementType, 0, null, "0")
            }
        } else {
            // A call before start is only a debug message, while an invalid ID is logged as an
            // error.
            Logger.debug("The SDK is not started yet")
            impressionData = ImpressionDataUnavailable(adType.placementType, 0, null, "0")
        }

        return impressionData
    }

    /**
     * Method to set a [InterstitialListener] to receive interstitial callbacks.
     */
    @JvmStatic
    public fun setInterstitialListener(listener: InterstitialListener?) {
        DeviceInfo.singleton.observerList.interstitialListenerRef.set(listener)
    }

    /**
     * Enable auto-request for a placement identified by [placementId].
     */
    @JvmStatic
    public fun enableAutoRequesting(placementId: String) {
        // This runs without assertStarted, so the flag can be set before the SDK starts.
        withId(placementId) {
            enableAutoRequestFor(it)
        }
    }

    /**
     * Disable auto-request for a placement identified by [placementId].
     */
    @JvmStatic
    public fun disableAutoRequesting(placementId: String) {
        withId(placementId) {
            disableAutoRequestFor(it)
        }
    }

    /**
     * Current interstitial impression depth, or 0 if the SDK is not started.
     */
    @JvmStatic
    public val impressionDepth: Int
        get() = if (FairBid.assertStarted()) {
            // Falls back to 0 before start, rather than asking the manager.
            DeviceInfo.singleton.impressionDepthManager.getCurrentImpressionDepth(adType)
        } else 0

    @JvmStatic
    public fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        if (!FairBid.assertStarted()) return

        withId(placementId) {
            sendLossNotification(reason, it)
        }
    }

    private fun requestInterstitial(options: RequestOptions?, id: Int) {
        DeviceInfo.singleton.impressionDepthManager.requestAd(adType, id, options)
    }

    private fun showInterstitial(options: ShowOptions?, id: Int) {
        (DeviceInfo.singleton.displayManager as DisplayManager).showAd(adType, id, options)
    }

    private fun enableAutoRequestFor(id: Int) {
        val autoRequestController = DeviceInfo.singleton.autoRequestController as AutoRequestController
        Logger.debug("AutoRequestController - Enabling auto-request for $id...")
        // Enabling writes true straight into autoRequestStates. Disabling goes through
        // disableAutoRequest instead.
        autoRequestController.autoRequestStates.put(id, true)
    }

    private fun disableAutoRequestFor(id: Int) {
        (DeviceInfo.singleton.autoRequestController as AutoRequestController).disableAutoRequest(id)
    }

    private fun sendLossNotification(reason: LossNotificationReason, id: Int) {
        // Sends the loss reason under the interstitial ad type for this id.
        DeviceInfo.singleton.impressionDepthManager.sendLossNotification(adType, id, reason)
    }
}
