/*
 * Shows and destroys a banner or MREC placement from a test-suite placement screen. The show
 * button builds a BANNER MediationRequest sized MREC or SMART and marked as a test-suite request.
 * An MREC request is pointed at the on-screen MREC container. The request goes to the shared
 * bannerController, which reports back through the display manager, and the click is logged as an
 * analytics event. Both destroy buttons lead to destroyPlacement, which destroys through the same
 * controller, sends a matching event and calls resetViews. A TestSuiteBannerListener bound to this
 * fragment is installed as the ad callback by registerExtraListeners and cleared by
 * unregisterExtraListeners.
 */
package com.fyber.fairbid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R

/**
 * Fragment controlling logic regarding
 * 1. ShowPlacement
 * 2. DestroyPlacement
 */
internal class BannerPlacementDetailsFragment : TestSuitePlacementFragment() {

    /**
     * Bound in onViewCreated; resetViews, resetUi and shouldSkipRefresh read these fields, so
     * calling them before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var showPlacementButton: View
    private lateinit var destroyPlacementButton: View
    private lateinit var destroyMrecBannerButton: Button
    private lateinit var mrecOverlay: View
    private lateinit var mrecPlaceholder: ViewGroup
    private lateinit var progressSpinnerPlacementShow: View
    private lateinit var bannerSpacePlaceHolderView: View
    private val bannerController = DeviceInfo.bannerController()
    /**
     * The cast fails with ClassCastException when the fragment is constructed if displayManager()
     * returns any other type.
     */
    private val adListener = DeviceInfo.displayManager() as DisplayManager

    /**
     * Read from the arguments on every access; a missing IS_MREC key gives false, so the request
     * falls back to the SMART size.
     */
    private val isMrec: Boolean
        get() = arguments.getBoolean("IS_MREC")

    companion object {
        var counter = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fb_fragment_banner_placement_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showPlacementButton = view.findViewById(R.id.show_button)
        destroyPlacementButton = view.findViewById(R.id.destroy_button)
        progressSpinnerPlacementShow = view.findViewById(R.id.instance_status)
        mrecOverlay = view.findViewById(R.id.fb_mrec_overlay)
        destroyMrecBannerButton = view.findViewById(R.id.fb_mrec_banner_destroy_button)
        mrecPlaceholder = view.findViewById(R.id.fb_mrec_placeholder)
        bannerSpacePlaceHolderView = view.findViewById(R.id.fb_banner_placeholder)

        // Leftover state from an earlier show is cleared first, then the show button stays
        // disabled and the spinner visible until resetViews or resetUi runs.
        showPlacementButton.setOnClickListener {
            resetViews()
            // Taken once so that the size choice and the container choice below see the same
            // value.
            val isMrec = isMrec
            progressSpinnerPlacementShow.visibility = View.VISIBLE
            showPlacementButton.isEnabled = false
            showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
            val placementId: Int = testSuitePlacement.placementId
            val adType: Constants.AdType = testSuitePlacement.adType
            if (adType === Constants.AdType.BANNER) {
                val request = MediationRequest(
                    Constants.AdType.BANNER,
                    placementId
                )
                // Example: IS_MREC true gives BannerSize.MREC; false or absent gives
                // BannerSize.SMART; both are adaptive.
                request.internalBannerOptions = BannerOptions()
                    .withSize(if (isMrec) BannerSize.MREC else BannerSize.SMART)
                    .setAdaptive(true)
                    .internalOptions
                request.setTestSuiteRequest()
                request.adUnitId = testSuiteAdUnit.adUnitId
                val internalBannerOptions = request.internalBannerOptions
                // Only an MREC gets a container here; a SMART banner request carries no container
                // from this fragment.
                if (isMrec && internalBannerOptions != null) {
                    internalBannerOptions.container = mrecPlaceholder
                }
                bannerController.show(activity, request, adListener)
                val reporter = DeviceInfo.components.analyticsReporter()
                val event = reporter.eventFactory.createEvent(AnalyticsEventType.TEST_SUITE_SHOW_FROM_PLACEMENT_SCREEN)
                // Only the ad type code and placement id are filled in; every other field is null
                // and the event is not a fallback.
                val eventData = PlacementEventData(null, null, adTypeCode(adType), placementId, null, null)
                eventData.isFallback = false
                event.placementData = eventData
                reporter.eventSender.send(event, false)
            } else {
                // Any non-BANNER ad type throws inside the click handler, so the exception escapes
                // on the UI thread.
                throw RuntimeException(
                    "Unsupported ad type " + testSuitePlacement.adType
                        + " trying to be displayed in incompatible Fragment"
                )
            }
        }

        destroyPlacementButton.setOnClickListener {
            destroyPlacement()
        }

        // The overlay is hidden before destroying; destroyPlacement then calls resetViews, which
        // also hides it.
        destroyMrecBannerButton.setOnClickListener {
            mrecOverlay.visibility = View.GONE
            destroyPlacement()
        }

        // Puts the screen into its idle state: show enabled, destroy disabled, spinner, overlay
        // and placeholder hidden.
        resetViews()
    }

    override fun refreshInstances() {
    }

    /**
     * Reloads arguments and adapters, then leaves the screen if PLACEMENT_NAME no longer resolves
     * in the repository.
     */
    override fun reloadPlacement() {
        loadPlacementArguments()
        refreshAdapters()
        val networksList = placementRepository.find(
            arguments.getString("PLACEMENT_NAME")
        )
        if (networksList == null) {
            goBack()
        }
    }

    override fun resetViews() {
        super.resetViews()
        progressSpinnerPlacementShow.visibility = View.GONE
        mrecOverlay.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.GONE

        destroyPlacementButton.isEnabled = false
        destroyPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        showPlacementButton.isEnabled = true
        showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_default)
    }

    /**
     * Same idle state as resetViews, except that it leaves mrecOverlay as it is and skips
     * super.resetViews. It also schedules a no-fill report for the repository's network through
     * runDelayed.
     */
    fun resetUi() {
        runDelayed { reportAuctionNoFill(placementRepository.network) }
        progressSpinnerPlacementShow.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.GONE

        destroyPlacementButton.isEnabled = false
        destroyPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        showPlacementButton.isEnabled = true
        showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_default)
    }

    /**
     * Has a side effect: a visible MREC overlay is hidden and its placement destroyed, and true is
     * returned. A second call then finds the overlay gone and returns false.
     */
    override fun shouldSkipRefresh(): Boolean {
        var shouldSkipRefresh = false
        if (mrecOverlay.visibility == View.VISIBLE) {
            mrecOverlay.visibility = View.GONE
            destroyPlacement()
            shouldSkipRefresh = true
        }
        return shouldSkipRefresh
    }

    override fun registerExtraListeners() {
        DeviceInfo.testSuiteCallbacks().adCallback.set(TestSuiteBannerListener(this))
    }

    override fun unregisterExtraListeners() {
        DeviceInfo.testSuiteCallbacks().adCallback.set(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The banner held on testSuitePlacement is destroyed whenever the view is torn down, even
        // if destroyPlacement never ran.
        Banner.destroy(testSuitePlacement.banner)
    }

    private fun destroyPlacement() {
        val adType: Constants.AdType = testSuitePlacement.adType
        if (adType === Constants.AdType.BANNER) {
            val placementId: Int = testSuitePlacement.placementId
            bannerController.destroy(placementId)
            val reporter = DeviceInfo.components.analyticsReporter()
            val event = reporter.eventFactory.createEvent(AnalyticsEventType.TEST_SUITE_DESTROY_FROM_PLACEMENT_SCREEN)
            val eventData = PlacementEventData(null, null, adTypeCode(adType), placementId, null, null)
            eventData.isFallback = false
            event.placementData = eventData
            reporter.eventSender.send(event, false)
            // Runs only after the destroy event is sent, returning the buttons to idle.
            resetViews()
        } else {
            throw RuntimeException(
                "Unsupported ad type " + testSuitePlacement.adType
                    + " trying to destroyed in incompatible Fragment"
            )
        }
    }
}
