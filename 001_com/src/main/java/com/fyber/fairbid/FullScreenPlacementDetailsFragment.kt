/*
 * Drives a test-suite screen for one interstitial or rewarded placement, with a request button, a
 * show button and a progress spinner. onViewCreated binds the three views and puts them in their
 * idle state. A click on request sends a mediation request and logs an analytics event, and a
 * click on show hands the placement to the display manager. Overrides of the base class's
 * status methods move the screen between states: request in flight, no fill, and impression data
 * received. setupContent registers this fragment's interstitial and rewarded listeners in the
 * shared registry, and teardownContent clears them again.
 */
package com.fyber.fairbid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.internal.AnalyticsRegistry
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import java.util.concurrent.ExecutionException

class FullScreenPlacementDetailsFragment : PlacementDetailsFragment() {

    /**
     * Bound in onViewCreated and read by every status method below, so none of those methods may
     * run before the view has been created.
     */
    lateinit var requestPlacementButton: View
    lateinit var showPlacementButton: View

    lateinit var progressSpinnerPlacementRequest: View

    companion object {
        @JvmField
        var instanceCounter: Int = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.fb_fragment_full_screen_placement_details, container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requestPlacementButton = view.findViewById(R.id.request_button)
        showPlacementButton = view.findViewById(R.id.show_button)
        progressSpinnerPlacementRequest = view.findViewById(R.id.instance_status)

        // The method references fit View.OnClickListener because each takes the clicked View as
        // its only parameter.
        requestPlacementButton.setOnClickListener(::requestPlacement)
        showPlacementButton.setOnClickListener(::showPlacement)

        // Starts in the idle state: spinner hidden, show disabled, request enabled.
        resetPlacementStatus()
    }

    override fun onRefresh() {
        loadTestSuiteData()
        refreshAdapters()
    }

    /**
     * Each status override calls super first and then sets the spinner and both buttons. In the
     * idle state only request is usable.
     */
    override fun resetPlacementStatus() {
        super.resetPlacementStatus()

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
     * While a request is in flight both buttons are locked, so neither a second request nor an
     * early show can start.
     */
    override fun showPlacementRequestStatus() {
        super.showPlacementRequestStatus()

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
     * No fill ends the request, so the screen returns to the idle layout with request enabled
     * again.
     */
    override fun scheduleNoFillSummary() {
        super.scheduleNoFillSummary()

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
     * Once impression data is shown, show becomes the only usable button, and request stays locked
     * until a reset or a no-fill state enables it again.
     */
    override fun showImpression(impressionData: ImpressionData) {
        super.showImpression(impressionData)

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
     * Hides nothing and sends nothing until after the spinner is shown and request is locked, so
     * repeated taps cannot send duplicate requests. The show button is left as it was.
     */
    private fun requestPlacement(view: View) {
        val placement = testSuitePlacement
        progressSpinnerPlacementRequest.visibility = View.VISIBLE
        requestPlacementButton.run {
            isEnabled = false
            setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }

        val placementId = placement.id

        // Only interstitial and rewarded types have a request path here. Any other type throws a
        // RuntimeException.
        when (placement.adType) {
            Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> {
                val mediationRequest =
                    MediationRequest(placement.adType, placementId).apply {
                        // Marks the request as a test-suite request and binds it to the ad unit of
                        // this screen.
                        setTestSuiteRequest()
                        setAdUnitId(testSuiteAdUnit.id)
                    }
                (AnalyticsRegistry.mediationManager() as MediationManager).requestPlacement(mediationRequest, null)

                // Report that the request was started from the placement screen
                val analyticsReporter = AnalyticsRegistry.getAnalyticsReporter()
                val event = analyticsReporter.eventFactory.createEvent(
                    EventType.TEST_SUITE_REQUEST_FROM_PLACEMENT_SCREEN
                )
                // Only the ad type code and the placement id are filled in. The other four fields
                // stay null.
                val placementData = MediationRequestInfo(
                    null,
                    null,
                    AdTypeMapper.toCode(placement.adType),
                    placementId,
                    null,
                    null
                )
                placementData.isAutoRequest = false
                event.requestInfo = placementData
                EventDispatcher.dispatch(analyticsReporter.eventSender, event, "event", event, false)
            }

            else -> throw RuntimeException(
                "Trying to request Placement for unsupported ad type ${placement.adType} " +
                    "in a FullScreenPlacementDetails view"
            )
        }
    }

    /**
     * Shows the ad through the display manager and then reports the show as coming from the
     * placement screen. Unsupported types throw, as they do in requestPlacement.
     */
    private fun showPlacement(view: View) {
        val placement = testSuitePlacement
        val placementId = placement.id
        when (val adType = placement.adType) {
            Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> {
                AnalyticsRegistry.displayManager().showAd(adType, placementId, null)
                AnalyticsRegistry.getAnalyticsReporter().reportTestSuiteShowFromPlacementScreen(
                    placementId,
                    placement.adType
                )
            }

            else -> throw RuntimeException(
                "Trying to show unsupported ad type ${placement.adType} " +
                    "in a FullScreenPlacementDetails view"
            )
        }
    }

    /**
     * Swaps this fragment in as the receiver of both interstitial and rewarded callbacks.
     * teardownContent must later clear them.
     */
    override fun setupContent() {
        AnalyticsRegistry.listenerRegistry().interstitialListener.set(
            InterstitialListenerAdapter(this)
        )
        AnalyticsRegistry.listenerRegistry().rewardedListener.set(
            RewardedPlacementListener(this)
        )
    }

    /**
     * Sets both listener holders back to null, in the reverse order of setupContent.
     */
    override fun teardownContent() {
        AnalyticsRegistry.listenerRegistry().rewardedListener.set(null)
        AnalyticsRegistry.listenerRegistry().interstitialListener.set(null)
    }

    /**
     * Reads the impressionData getter and passes the result to showImpression, which moves the
     * buttons to the show-enabled state. Expects impression data to exist for the placement.
     */
    fun loadImpressionData() {
        try {
            val impressionData = this.impressionData!!
            showImpression(impressionData)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        }
    }

    /**
     * Computed on every read. It picks the Interstitial or Rewarded lookup by the placement's ad
     * type, keys it by the placement's id string, and throws for any other type.
     */
    val impressionData: ImpressionData?
        get() {
            return when (testSuitePlacement.adType) {
                Constants.AdType.INTERSTITIAL -> Interstitial.getImpressionData(testSuitePlacement.idString)
                Constants.AdType.REWARDED -> Rewarded.getImpressionData(testSuitePlacement.idString)
                else -> throw RuntimeException(
                    "Trying to retrieve impression data from unsupported ad type ${testSuitePlacement.adType} " +
                        "in a FullScreenPlacementDetails view"
                )
            }
        }
}
