/*
 * A test-suite screen for one native placement: the request button builds a native test request
 * and hands it to the mediation manager, the show button renders the held ad into an overlay, and
 * the destroy button tears the overlay down. Status callbacks from the base fragment enable and
 * disable the two buttons so only one action is offered at a time. setupContent installs a
 * NativeAdLoadForwarder wrapping this fragment as the shared native ad listener and
 * teardownContent clears it. Each request, show and destroy is reported as an analytics event
 * through the MediationEventReporter.
 */
package com.fyber.fairbid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R

class PlacementDetailsFragment2 : PlacementDetailsFragment() {

    var requestButton: View? = null
    var showButton: View? = null
    var overlayView: View? = null
    var overlayDestroyButton: View? = null
    var overlayPlaceholder: FrameLayout? = null
    /**
     * nativeAdView is the rendered view, kept so it can be destroyed later; nativeAd is the loaded
     * ad, and whether it is present decides which of the two buttons is enabled.
     */
    var nativeAdView: NativeAdView? = null
    var nativeAd: NativeAd? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fb_fragment_native_placement_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requestButton = view.findViewById(R.id.request_button)
        showButton = view.findViewById(R.id.show_button)
        overlayView = view.findViewById(R.id.fb_native_overlay)
        overlayDestroyButton = view.findViewById(R.id.fb_native_overlay_destroy_button)
        overlayPlaceholder = view.findViewById(R.id.fb_native_overlay_placeholder)

        requestButton?.setOnClickListener(::onRequestClick)
        showButton?.setOnClickListener(::onShowClick)
        overlayDestroyButton?.setOnClickListener(::onDestroyClick)

        // Starts in the idle state: overlay hidden and, with no ad held, show disabled and request
        // enabled.
        resetPlacementStatus()
        overlayView?.visibility = View.GONE
        showButton.setButtonEnabled(nativeAd != null)
        requestButton.setButtonEnabled(nativeAd == null)
    }

    override fun isAuctionSummaryEnabled(): Boolean {
        // A visible overlay is torn down as a side effect and true is returned; a hidden overlay
        // gives false.
        return if (overlayView?.visibility == View.VISIBLE) {
            resetOverlay()
            true
        } else {
            false
        }
    }

    override fun setupContent() {
        // teardownContent must later set this back to null so the shared native listener stops
        // referring to this fragment.
        FairBidInternal
            .instance
            .listenerRegistry()
            .nativeAdListener
            .set(NativeAdLoadForwarder(this))
    }

    override fun teardownContent() {
        FairBidInternal
            .instance
            .listenerRegistry()
            .nativeAdListener
            .set(null)
    }

    override fun onRefresh() = Unit

    override fun showPlacementRequestStatus() {
        super.showPlacementRequestStatus()
        // While a request is pending both buttons are disabled.
        requestButton.setButtonEnabled(false)
        showButton.setButtonEnabled(false)
    }

    override fun showImpression(impressionData: ImpressionData) {
        super.showImpression(impressionData)
        // After an impression only the show button is enabled.
        requestButton.setButtonEnabled(false)
        showButton.setButtonEnabled(true)
    }

    override fun scheduleNoFillSummary() {
        super.scheduleNoFillSummary()
        // A no-fill lets the user request again, with show disabled.
        requestButton.setButtonEnabled(true)
        showButton.setButtonEnabled(false)
    }

    override fun onDestroyView() {
        // The ad view is destroyed and both ad references dropped before the view hierarchy goes
        // away.
        nativeAdView?.destroy()
        nativeAdView = null
        nativeAd = null
        super.onDestroyView()
    }

    private fun onDestroyClick(view: View) {
        resetOverlay()
    }

    /**
     * Hides and empties the overlay, drops the ad, reports a destroy event and returns to the idle
     * state. Because nativeAd is cleared first, the closing button update always leaves show
     * disabled and request enabled.
     */
    fun resetOverlay() {
        overlayView?.visibility = View.GONE
        nativeAdView?.destroy()
        nativeAdView = null
        nativeAd = null
        overlayPlaceholder?.removeAllViews()

        val eventReporter = FairBidInternal.instance.analyticsProvider as MediationEventReporter

        val testSuitePlacement = testSuitePlacement
        val adType = testSuitePlacement.adType

        val event = eventReporter.eventFactory.create(
            AnalyticsEventType.TEST_SUITE_DESTROY_FROM_PLACEMENT_SCREEN
        )

        // The event carries only the ad type, mapped to its int code, and the placement id; the
        // other fields stay null and the request is marked non-bidding.
        val requestInfo = MediationRequestInfo(
            null,
            null,
            AdTypeMapper.toCode(adType),
            testSuitePlacement.id,
            null,
            null,
        )
        requestInfo.isAutoRequest = false
        event.requestInfo = requestInfo
        EventSubmitter.submit(eventReporter.eventSender, event, "event", event, false)

        resetPlacementStatus()
        overlayView?.visibility = View.GONE
        showButton.setButtonEnabled(nativeAd != null)
        requestButton.setButtonEnabled(nativeAd == null)
    }

    private fun onShowClick(view: View) {
        // Does nothing when no ad has been loaded.
        val nativeAd = nativeAd ?: return

        showNativeAd(nativeAd)

        (FairBidInternal.instance.analyticsProvider as MediationEventReporter)
            .reportTestSuiteShowFromPlacementScreen(
                testSuitePlacement.id,
                testSuitePlacement.adType,
            )
        // Show is disabled after one use so the held ad is rendered into the overlay only once.
        showButton.setButtonEnabled(false)
    }

    private fun onRequestClick(view: View) {
        // Disabled at once so repeated taps cannot send duplicate requests; the no-fill callback
        // re-enables it.
        requestButton.setButtonEnabled(false)

        val testSuitePlacement = testSuitePlacement
        val request = MediationRequest(
            Constants.AdType.NATIVE,
            testSuitePlacement.id,
        )
        // The request is flagged as a test-suite request and tied to this screen's ad unit before
        // going to the mediation manager with a null second argument.
        request.setTestSuiteRequest()
        request.setAdUnitId(testSuiteAdUnit.id)
        request.setMediationSessionId("00000000")

        (FairBidInternal
            .instance
            .mediationManager() as MediationManager)
            .requestPlacement(request, null)

        // Reports the request with the same minimal request info as the destroy event.
        val eventReporter = FairBidInternal.instance.analyticsProvider as MediationEventReporter
        val event = eventReporter.eventFactory.create(
            AnalyticsEventType.TEST_SUITE_REQUEST_FROM_PLACEMENT_SCREEN
        )
        val requestInfo = MediationRequestInfo(
            null,
            null,
            AdTypeMapper.toCode(testSuitePlacement.adType),
            testSuitePlacement.id,
            null,
            null,
        )
        requestInfo.isAutoRequest = false
        event.requestInfo = requestInfo
        EventSubmitter.submit(eventReporter.eventSender, event, "event", event, false)
    }

    fun showNativeAd(nativeAd: NativeAd) {
        // Without the placeholder there is nowhere to render, so the ad is ignored.
        val placeholder = overlayPlaceholder ?: return

        val context = placeholder.context

        val adView = NativeAdView(
            context = context,
        )

        // The overlay becomes visible only through onBind, so it appears once the ad view is
        // attached to the placeholder.
        NativeAdRenderer.inflateAndBind(
            view = adView,
            ad = nativeAd,
            context = context,
            container = placeholder,
            onBind = ::showOverlay,
        )
        // Kept so resetOverlay and onDestroyView can destroy it.
        nativeAdView = adView
    }

    private fun showOverlay() {
        overlayView?.visibility = View.VISIBLE
    }

    companion object {
        @JvmField
        var instanceCount = 0

        @JvmStatic
        fun View?.setButtonEnabled(enabled: Boolean) {
            this?.isEnabled = enabled
            this?.setBackgroundResource(
                if (enabled) {
                    R.drawable.fb_ts_button_background_default
                } else {
                    R.drawable.fb_ts_button_background_disabled
                }
            )
        }
    }
}
