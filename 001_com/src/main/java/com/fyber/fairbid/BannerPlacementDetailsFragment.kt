/*
 * Test-suite screen that shows and destroys one banner or MREC placement. Pressing show builds a
 * `MediationRequest` and hands it to the shared `BannerController`. The buttons and placeholders
 * then move between three states: `resetPlacementStatus` for idle, `scheduleNoFillSummary` after a
 * no fill and `showImpression` once an ad is on screen. Destroying calls the controller,
 * dispatches an analytics event and returns to idle. `setupContent`/`teardownContent` register and
 * clear a `BannerEventListener`, so banner events reach this fragment only between those calls.
 * All view fields are `lateinit` and are bound in `onViewCreated`, which must run before any state
 * method.
 */
package com.fyber.fairbid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R

internal class BannerPlacementDetailsFragment : PlacementDetailsFragment() {

    /**
     * Both collaborators come from the `FairBidInternal` singleton when the fragment is
     * constructed, not when it is shown.
     */
    private val placementLoader: BannerController =
        FairBidInternal.instance.bannerController()

    private val adDisplayCallback: DisplayManager =
        FairBidInternal.instance.displayManager()

    private lateinit var showPlacementButton: View
    private lateinit var destroyPlacementButton: View
    private lateinit var destroyMrecBannerButton: Button
    lateinit var mrecOverlay: View
    private lateinit var mrecPlaceholder: ViewGroup
    private lateinit var progressSpinnerPlacementShow: View
    private lateinit var bannerSpacePlaceHolderView: View

    /**
     * Resets the UI, shows the spinner and disables the show button, so only one request is in
     * flight until a no fill or a destroy re-enables it.
     */
    private fun onShowButtonClick(view: View?) {
        resetPlacementStatus()

        val isMrec: Boolean = isMrecFragment()

        progressSpinnerPlacementShow.visibility = View.VISIBLE
        showPlacementButton.isEnabled = false
        showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)

        val placement = testSuitePlacement.id
        // The instance id is the placement id itself. The same value is reported here and later
        // passed to `destroyBanner`.
        val instanceId = placement

        when (testSuitePlacement.adType) {

            Constants.AdType.BANNER -> {
                val internalMediationRequest = MediationRequest(Constants.AdType.BANNER, placement)
                // MREC placements request `BannerSize.MREC`, all others `SMART`; both are
                // adaptive.
                internalMediationRequest.internalBannerOptions = BannerOptions()
                    .withSize(if (isMrec) BannerSize.MREC else BannerSize.SMART)
                    .setAdaptive(true)
                    .internalOptions

                internalMediationRequest.setTestSuiteRequest()
                internalMediationRequest.setAdUnitId(testSuiteAdUnit.id)

                // Only MREC banners are given a container, the in-screen placeholder. Other
                // banners are shown without one.
                if (isMrec) {
                    internalMediationRequest.internalBannerOptions?.setContainer(mrecPlaceholder)
                }

                placementLoader.showBanner(
                    activity,
                    internalMediationRequest,
                    adDisplayCallback
                )
                FairBidInternal.instance.analyticsReporter().reportTestSuiteShowFromPlacementScreen(
                    instanceId,
                    testSuitePlacement.adType
                )
            }
            else -> {
                // This fragment supports only the BANNER ad type; any other type fails loudly
                // instead of silently doing nothing.
                throw RuntimeException(
                    "Unsupported ad type ${testSuitePlacement.adType} trying to be displayed in incompatible Fragment"
                )
            }
        }
    }

    private fun onDestroyButtonClick(view: View?) {
        destroyAd()
    }

    private fun onMrecDestroyButtonClick(view: View?) {
        mrecOverlay.visibility = View.GONE
        destroyAd()
    }

    /**
     * `Bundle.getBoolean` returns false when the key is absent, so a fragment created without the
     * flag treats its placement as a smart banner.
     */
    fun isMrecFragment(): Boolean = arguments.getBoolean(
        ARGUMENT_IS_MREC)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater
            .inflate(
                R.layout.fb_fragment_banner_placement_details,
                container,
                false)
    }

    /**
     * Binds every `lateinit` view before any listener or state method can touch them; calling
     * those earlier would throw `UninitializedPropertyAccessException`.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        showPlacementButton = view.findViewById(R.id.show_button)
        destroyPlacementButton = view.findViewById(R.id.destroy_button)
        progressSpinnerPlacementShow = view.findViewById(R.id.instance_status)
        mrecOverlay = view.findViewById(R.id.fb_mrec_overlay)
        destroyMrecBannerButton = view.findViewById(R.id.fb_mrec_banner_destroy_button)
        mrecPlaceholder = view.findViewById(R.id.fb_mrec_placeholder)
        bannerSpacePlaceHolderView = view.findViewById(R.id.fb_banner_placeholder)

        showPlacementButton.setOnClickListener { onShowButtonClick(it) }
        destroyPlacementButton.setOnClickListener { onDestroyButtonClick(it) }
        destroyMrecBannerButton.setOnClickListener { onMrecDestroyButtonClick(it) }

        // Starts in the idle state: show enabled, destroy disabled, spinner and placeholders
        // hidden.
        resetPlacementStatus()
    }

    override fun onRefresh() {}

    /**
     * After reloading, leaves the screen if the placement is no longer available.
     */
    override fun reloadData() {
        loadTestSuiteData()
        refreshAdapters()
        if (!isPlacementAvailable()) {
            goBack()
        }
    }

    override fun resetPlacementStatus() {
        super.resetPlacementStatus()
        progressSpinnerPlacementShow.visibility = View.GONE
        mrecOverlay.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.GONE
        destroyPlacementButton.isEnabled = false
        destroyPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        showPlacementButton.isEnabled = true
        showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_default)
    }

    /**
     * After a no fill the show button is enabled again and destroy stays disabled. Unlike a reset,
     * the MREC overlay is left as it is.
     */
    override fun scheduleNoFillSummary() {
        super.scheduleNoFillSummary()
        progressSpinnerPlacementShow.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.GONE
        destroyPlacementButton.isEnabled = false
        destroyPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        showPlacementButton.isEnabled = true
        showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_default)
    }

    /**
     * Once an ad is visible, only destroy is enabled and the banner placeholder space is revealed.
     */
    override fun showImpression(impressionData: ImpressionData) {
        super.showImpression(impressionData)
        progressSpinnerPlacementShow.visibility = View.GONE
        bannerSpacePlaceHolderView.visibility = View.VISIBLE
        destroyPlacementButton.isEnabled = true
        destroyPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_default)
        showPlacementButton.isEnabled = false
        showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
    }

    /**
     * If the MREC overlay is showing, hides it and destroys the ad, then returns true. Otherwise
     * it changes nothing and returns false.
     */
    override fun isAuctionSummaryEnabled(): Boolean {
        if (mrecOverlay.visibility == View.VISIBLE) {
            mrecOverlay.visibility = View.GONE
            destroyAd()
            return true
        }

        return false
    }

    override fun setupContent() {
        // Registering this fragment as the banner listener routes banner events back into its
        // state methods; `teardownContent` unregisters it by setting null.
        FairBidInternal.instance.listenerRegistry().bannerListener.set(BannerEventListener(this))
    }

    override fun teardownContent() {
        FairBidInternal.instance.listenerRegistry().bannerListener.set(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Destroys the banner through the public API by the placement's id string, whereas
        // `destroyAd` goes through the controller by the numeric id.
        Banner.destroy(testSuitePlacement.idString)
    }

    private fun destroyAd() {
        when (testSuitePlacement.adType) {
            Constants.AdType.BANNER -> {
                val placement = testSuitePlacement.id
                val instanceId = placement

                // Locks on the controller so this destroy does not interleave with other code that
                // synchronizes on the same object.
                synchronized(placementLoader) {
                    placementLoader.destroyBanner(instanceId, null)
                }

                // Report the destroy action from the placement screen to analytics
                val analyticsReporter =
                    FairBidInternal.instance.analyticsReporter()
                val reportedPlacementId = testSuitePlacement.id
                val adType = testSuitePlacement.adType
                val event = analyticsReporter.eventFactory
                    .createEvent(AnalyticsEventType.TEST_SUITE_DESTROY_FROM_PLACEMENT_SCREEN)
                // Only the ad type, as an int, and the placement id are filled in, and the request
                // is marked as not auto-requested.
                val placementParams = MediationRequestInfo(
                    null,
                    null,
                    AdTypeMapper.toCode(adType),
                    reportedPlacementId,
                    null,
                    null
                )
                placementParams.isAutoRequest = false
                event.requestInfo = placementParams
                EventDispatcher.dispatch(analyticsReporter.eventSender, event, "event", event, false)

                // Resets the UI only after the destroy and the event dispatch, so the buttons
                // return to idle last.
                resetPlacementStatus()
            }
            else -> {
                throw RuntimeException(
                    "Unsupported ad type ${testSuitePlacement.adType} trying to destroyed in incompatible Fragment"
                )
            }
        }
    }

    companion object {
        private const val ARGUMENT_IS_MREC = "IS_MREC"

        @JvmField
        var instanceCounter = 0
    }
}
