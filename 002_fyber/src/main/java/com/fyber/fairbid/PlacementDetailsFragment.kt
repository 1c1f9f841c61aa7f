/*
 * Test-suite screen for one interstitial or rewarded placement, where the user requests an ad and
 * then shows it. Button state runs through fixed modes. Reset and idle enable only Request,
 * requesting disables both buttons, and a fill with impression data enables only Show. Listener
 * holders on DeviceInfo are given this fragment while it is registered, so they can drive those
 * modes. Request builds a test-suite MediationRequest, executes it and logs an analytics event.
 * Show goes through DisplayManager and also logs an event. The views must be bound in
 * onViewCreated before any mode method runs.
 */
package com.fyber.fairbid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R

class PlacementDetailsFragment : TestSuitePlacementFragment() {

    /**
     * These are assigned in onViewCreated, and touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var requestPlacementButton: View
    lateinit var showPlacementButton: View
    lateinit var progressSpinnerPlacementRequest: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        inflater.inflate(R.layout.fb_fragment_full_screen_placement_details, container, false)

    /**
     * Placement arguments are reloaded first, then the adapters are refreshed.
     */
    override fun refreshInstances() {
        loadPlacementArguments()
        refreshAdapters()
    }

    override fun registerExtraListeners() {
        DeviceInfo.instance.run {
            // Each holder gets a relay wrapping this fragment, so placement and rewarded events
            // reach this screen only while it is registered.
            testSuiteListeners().placementFilteringListener.set(PlacementFilteringListener(this@PlacementDetailsFragment))
            testSuiteListeners().rewardedEventRelay.set(RewardedEventRelay(this@PlacementDetailsFragment))
        }
    }

    override fun unregisterExtraListeners() {
        DeviceInfo.instance.run {
            // Setting both holders to null detaches this fragment, so the relays no longer hold
            // it.
            testSuiteListeners().rewardedEventRelay.set(null)
            testSuiteListeners().placementFilteringListener.set(null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requestPlacementButton = view.findViewById(R.id.request_button)
        showPlacementButton = view.findViewById(R.id.show_button)
        progressSpinnerPlacementRequest = view.findViewById(R.id.instance_status)

        requestPlacementButton.setOnClickListener(::onRequestButtonClicked)
        showPlacementButton.setOnClickListener(::onShowButtonClicked)

        // This runs last because resetViews needs the view fields bound above.
        resetViews()
    }

    /**
     * Start mode: spinner hidden, Show disabled, Request enabled.
     */
    override fun resetViews() {
        super.resetViews()

        progressSpinnerPlacementRequest.visibility = View.GONE

        showPlacementButton.run {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        requestPlacementButton.run {
            isEnabled = true
            setBackgroundResource(R.drawable.fb_ts_button_background_default)
        }
    }

    /**
     * While a request is in flight, both buttons are disabled, so neither can be pressed until
     * idle or impression mode is applied.
     */
    fun showRequestingState() {
        placementRequestStatus.view.visibility = View.VISIBLE
        auctionNoFillContainer.visibility = View.GONE

        progressSpinnerPlacementRequest.visibility = View.VISIBLE

        showPlacementButton.run {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        requestPlacementButton.run {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }
    }

    /**
     * This is the no-fill mode. Request is enabled again, Show stays disabled, and the no-fill
     * container appears through runDelayed rather than at once.
     */
    fun showIdleState() {
        runDelayed { auctionNoFillContainer.visibility = View.VISIBLE }

        progressSpinnerPlacementRequest.visibility = View.GONE

        showPlacementButton.run {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        requestPlacementButton.run {
            isEnabled = true
            setBackgroundResource(R.drawable.fb_ts_button_background_default)
        }
    }

    /**
     * This is the fill mode: only Show is enabled. The status view is swapped for the rendered
     * impression data inside the delayed block, while the buttons change at once.
     */
    fun showImpressionData(impressionData: ImpressionData) {
        runDelayed {
            placementRequestStatus.view.visibility = View.GONE
            placementImpressionData.render(impressionData)
            placementImpressionData.view.visibility = View.VISIBLE
        }

        progressSpinnerPlacementRequest.visibility = View.GONE

        showPlacementButton.run {
            isEnabled = true
            setBackgroundResource(R.drawable.fb_ts_button_background_default)
        }

        requestPlacementButton.run {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }
    }

    /**
     * Impression data is looked up by placement name through the public Interstitial or Rewarded
     * API. Any other ad type throws RuntimeException.
     */
    fun getImpressionData(): ImpressionData? =
        when (testSuitePlacement.adType) {
            Constants.AdType.INTERSTITIAL -> Interstitial.getImpressionData(testSuitePlacement.placementName)
            Constants.AdType.REWARDED -> Rewarded.getImpressionData(testSuitePlacement.placementName)
            else -> throw RuntimeException("Trying to retrieve impression data from unsupported ad type ${testSuitePlacement.adType} in a FullScreenPlacementDetails view")
        }

    //
    // Listeners for Views
    //

    private fun onRequestButtonClicked(view: View) {
        // The spinner and the disabled Request button are applied before the request is built. An
        // unsupported ad type still throws after this change.
        with(testSuitePlacement) {
            progressSpinnerPlacementRequest.visibility = View.VISIBLE

            requestPlacementButton.run {
                isEnabled = false
                setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
            }

            when (adType) {
                Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> {
                    // Create a custom request...
                    val request = MediationRequest(adType, placementId)
                    // The request is flagged for the test suite and tied to the test-suite ad unit
                    // before it is executed.
                    request.setTestSuiteRequest()
                    request.adUnitId = testSuiteAdUnit.adUnitId

                    // ...and hand it over for execution
                    DeviceInfo.instance.requestExecutor().execute(request)

                    // Dispatching new EventCode for a request from placement screen
                    val analyticsReporter = DeviceInfo.analytics.reporter()
                    // After hand-off, an analytics event records the request with the mapped ad
                    // type and placement id. The network, impression, size and bid fields are
                    // null, and bidding is false.
                    val event = analyticsReporter.eventFactory.create(SdkEventCode.TEST_SUITE_REQUEST_FROM_PLACEMENT_SCREEN)
                    event.adRequestOptions = AdRequestOptions(
                        adNetwork = null,
                        impressionId = null,
                        adType = AdTypeMapper.toEventAdType(adType),
                        placementId = placementId,
                        size = null,
                        bidInfo = null
                    ).apply { isBidding = false }
                    EventDispatcher.dispatch(analyticsReporter.eventSender, event, "event", event, false)
                }
                else -> throw RuntimeException("Trying to request Placement for unsupported ad type $adType in a FullScreenPlacementDetails view")
            }
        }
    }

    private fun onShowButtonClicked(view: View) {
        with(testSuitePlacement) {
            when (adType) {
                // The cast throws ClassCastException if displayManager() returns another
                // implementation. The third argument is passed as null.
                Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> (DeviceInfo.instance.displayManager() as DisplayManager).showAd(adType, placementId, null)
                else -> throw RuntimeException("Trying to show unsupported ad type $adType in a FullScreenPlacementDetails view")
            }
            // Dispatching new EventCode for show from placement screen
            val analyticsReporter = DeviceInfo.analytics.reporter()
            // The event is created only after showAd returns, because unsupported types have
            // already thrown and leave no event.
            val event = analyticsReporter.eventFactory.create(SdkEventCode.TEST_SUITE_SHOW_FROM_PLACEMENT_SCREEN)
            event.adRequestOptions = AdRequestOptions(
                adNetwork = null,
                impressionId = null,
                adType = AdTypeMapper.toEventAdType(adType),
                placementId = placementId,
                size = null,
                bidInfo = null
            ).apply { isBidding = false }
            EventDispatcher.dispatch(analyticsReporter.eventSender, event, "event", event, false)
        }
    }

    companion object {
        var requestCount = 0
    }
}
