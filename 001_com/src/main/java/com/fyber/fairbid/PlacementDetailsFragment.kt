/*
 * Shows one placement's request progress and its instances, grouped into non-traditional,
 * waterfall and programmatic sections of a single ListView. onViewCreated loads the placement and
 * ad unit from the repository using the PLACEMENT_NAME and AD_UNIT_ID arguments. It then fills
 * three list adapters and joins them under section headers. Callbacks registered on EventBus in
 * onCreate receive status messages, move the audit waterfall, auction and loading-ad indicators
 * forward in order, and replace the instance lists with updated copies that are pushed back to the
 * adapters. Subclasses supply setupContent, teardownContent and onRefresh, and may override the
 * summary and reset hooks.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.mediation.adapter.marketplace.MarketplaceAdapter
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Locale

/**
 * Displays information about the instances within a single waterfall
 */
abstract class PlacementDetailsFragment : Fragment() {

    /**
     * Set in loadTestSuiteData from the repository, or to dummyPlacement when the name is not
     * found. Reading it before onViewCreated throws UninitializedPropertyAccessException, and
     * every status callback reads it.
     */
    lateinit var testSuitePlacement: TestSuitePlacement
    /**
     * The ad unit whose id matches the AD_UNIT_ID argument, otherwise the placement's first ad
     * unit. Its three instance lists seed the list fields below.
     */
    lateinit var testSuiteAdUnit: TestSuiteAdUnit

    /**
     * One adapter per instance group, each built in onViewCreated. Each is fed only by assigning
     * its items property and then calling notifyDataSetChanged.
     */
    private lateinit var waterfallInstancesAdapter: NetworkInstanceListAdapter
    private lateinit var programmaticInstancesAdapter: NetworkInstanceListAdapter
    private lateinit var nonTraditionalInstancesAdapter: NetworkInstanceListAdapter
    private lateinit var instancesListView: ListView

    /**
     * Holds the step rows (audit waterfall, auction, loading ad). The callbacks switch their text
     * colours and finish indicators between the disabled, enabled, requesting and result states.
     */
    private lateinit var placementRequestStatus: PlacementRequestStatusViewHolder
    private lateinit var auctionSummary: AuctionSummaryViews
    private lateinit var auctionNoFillContainer: View

    /**
     * Queried again on every load and in onResume, so the fragment sees placements that were
     * removed after it was opened.
     */
    private val testSuiteRepository = PlacementsRepository.instance

    /**
     * Current snapshot of each group. Callbacks do not change these lists in place: they replace
     * them with new lists from updateLineItems and then assign the same list to the matching
     * adapter.
     */
    private var waterfallInstances: List<TestSuiteNetworkInstance> = listOf()
    private var programmaticInstances: List<TestSuiteNetworkInstance> = listOf()
    private var nonTraditionalInstances: List<TestSuiteNetworkInstance> = listOf()

    /**
     * Final so subclasses cannot skip registration. Subclasses hook in through setupContent, which
     * runs after all receivers are registered and before any view exists.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each callback is registered under its own EventBus id. The same id and callback pairs
        // are unregistered in onDestroy, so a change on one side must be matched on the other.
        EventBus.registerReceiver(16, lineItemStateCallback)
        EventBus.registerReceiver(36, nonTraditionalLineItemCallback)
        EventBus.registerReceiver(17, waterfallFinishCallback)
        EventBus.registerReceiver(18, auctionFinishCallback)
        EventBus.registerReceiver(6, refreshCallback)
        EventBus.registerReceiver(19, pmnLoadStatusCallback)
        EventBus.registerReceiver(20, waterfallRequestCallback)
        setupContent()
    }

    abstract fun setupContent()

    /**
     * Leaves the screen when the repository no longer has the placement, so a placement that
     * disappeared while the fragment was paused is not left on display.
     */
    final override fun onResume() {
        super.onResume()

        if (!isPlacementAvailable()) {
            activity.fragmentManager.popBackStack()
        }
    }

    /**
     * Reads both arguments each time it runs. It is called from onViewCreated and from reloadData,
     * and it overwrites any status changes the callbacks had made to the instance lists.
     */
    protected fun loadTestSuiteData() {
        testSuitePlacement =
            testSuiteRepository.getPlacementByName(arguments.getString("PLACEMENT_NAME"))
                ?: dummyPlacement

        // A missing or unknown AD_UNIT_ID falls back to the first ad unit. first() throws if the
        // placement has no ad units; dummyPlacement carries exactly one, so the fallback placement
        // always has an element here.
        testSuiteAdUnit = testSuitePlacement.adUnits.firstOrNull { it.idString == arguments.getString(
            "AD_UNIT_ID") }
            ?: testSuitePlacement.adUnits.first()

        waterfallInstances = testSuiteAdUnit.waterfallInstances
        programmaticInstances = testSuiteAdUnit.programmaticInstances
        nonTraditionalInstances = testSuiteAdUnit.nonTraditionalInstances
    }

    private fun bindClickListeners(container: View) {
        container.findViewById<View>(R.id.back).setOnClickListener(::onBackClicked)
        container.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener(::onCloseClicked)
    }

    /**
     * Lets the subclass release whatever setupContent created.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        teardownContent()
    }

    /**
     * Removes the receivers registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        EventBus.unregisterReceiver(16, lineItemStateCallback)
        EventBus.unregisterReceiver(36, nonTraditionalLineItemCallback)
        EventBus.unregisterReceiver(17, waterfallFinishCallback)
        EventBus.unregisterReceiver(18, auctionFinishCallback)
        EventBus.unregisterReceiver(6, refreshCallback)
        EventBus.unregisterReceiver(19, pmnLoadStatusCallback)
        EventBus.unregisterReceiver(20, waterfallRequestCallback)
    }

    abstract fun teardownContent()

    /**
     * Order matters here. The data must be loaded before the headers read testSuitePlacement, and
     * refreshAdapters must run before the emptiness checks below because the adapters start
     * without items.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadTestSuiteData()
        bindClickListeners(view)

        view.findViewById<TextView>(R.id.placements_header).text = testSuitePlacement.adType.toString().uppercase(Locale.getDefault())
        view.findViewById<TextView>(R.id.placements_header_2).text = testSuitePlacement.name

        view.findViewById<TextView>(R.id.placements_header_3).text =
            getString(R.string.fb_ts_network_placement_details_header_placement_id, testSuitePlacement.idString)

        // The ad unit name row is shown only when an ad unit was requested explicitly, even though
        // testSuiteAdUnit is always set.
        if (arguments.getString("AD_UNIT_ID") != null) {
            view.findViewById<TextView>(R.id.placements_sub_header_2).apply {
                text = testSuiteAdUnit.name
                visibility = View.VISIBLE
            }
        }

        // Setup auction summary
        auctionNoFillContainer = view.findViewById(R.id.auction_summary_no_fill_container)
        auctionSummary = AuctionSummaryViews(view)

        placementRequestStatus = PlacementRequestStatusViewHolder(view)

        // Setup instances list view
        instancesListView = view.findViewById(R.id.instances_within_placement_info_list)
        val inflater = LayoutInflater.from(view.context)
        waterfallInstancesAdapter = NetworkInstanceListAdapter(inflater)
        programmaticInstancesAdapter = NetworkInstanceListAdapter(inflater)
        nonTraditionalInstancesAdapter = NetworkInstanceListAdapter(inflater)
        refreshAdapters()
        // Sections are added in a fixed order (non-traditional, waterfall, programmatic), each
        // only if it has items. scrollToInstance computes row positions from this layout.
        val adaptersToConcat = ArrayList<ListViewHeaderFooterAdapter>()
        if (nonTraditionalInstancesAdapter.items.isNotEmpty()) {
            val sectionHeaderTitle = activity.getString(R.string.fb_ts_non_traditional_instances_header)
            adaptersToConcat += createSectionHeader(sectionHeaderTitle, nonTraditionalInstancesAdapter)
        }

        if (waterfallInstancesAdapter.items.isNotEmpty()) {
            val sectionHeaderTitle = activity.getString(R.string.fb_ts_waterfall_instances_header)
            adaptersToConcat += createSectionHeader(sectionHeaderTitle, waterfallInstancesAdapter)
        }

        if (programmaticInstancesAdapter.items.isNotEmpty()) {
            val sectionHeaderTitle = activity.getString(R.string.fb_ts_waterfall_bidding_instances_header)
            adaptersToConcat += createSectionHeader(sectionHeaderTitle, programmaticInstancesAdapter)
        }

        // With no instances at all, a single header with the empty-list title and a null adapter
        // still gives the list a visible row.
        if (adaptersToConcat.isEmpty()) {
            val listTitle = activity.getString(R.string.fb_ts_waterfall_instances_empty_header)
            adaptersToConcat += createSectionHeader(listTitle, null)
        }

        instancesListView.adapter = ConcatAdapter().apply { setSections(adaptersToConcat) }

        // Reported on every onViewCreated, so recreating the view reports the screen again.
        FairBidInternal.AnalyticsRegistry
            .analyticsReporter()
            .sendTestSuitePlacementScreenShown(testSuitePlacement.id, testSuitePlacement.adType)
    }

    /**
     * Maps an instance id to its row in the joined list, where each section header takes one row.
     * For example, with no non-traditional instances, four waterfall instances and an id at
     * programmatic index 1, position is 0 + (4 + 1) + (1 + 1) = 7. That layout is header 0,
     * waterfall rows 1 to 4, programmatic header 5 and programmatic rows from 6. In the same case,
     * a waterfall instance at index 2 lands on row 3.
     */
    private fun scrollToInstance(instanceId: String) {
        val isCrossPromoConfigured = !nonTraditionalInstances.isEmpty()
        var position = if (isCrossPromoConfigured) nonTraditionalInstances.size + 1 else 0

        // Non-traditional ids are searched first, and only when that section exists. Ids are
        // compared without the network name, so the first id match in a group wins.
        val nonTraditionalLineMatch = if (!isCrossPromoConfigured) null
        else testSuiteAdUnit.nonTraditionalInstances.firstOrNull { it.id == instanceId }

        if (nonTraditionalLineMatch != null) {
            // the non traditional section comes first, right below its header
            position = testSuiteAdUnit.nonTraditionalInstances.indexOf(nonTraditionalLineMatch) + 1
        } else {
            val waterfallLineMatch = testSuiteAdUnit.waterfallInstances.firstOrNull { it.id == instanceId }

            if (waterfallLineMatch != null) {
                position += testSuiteAdUnit.waterfallInstances.indexOf(waterfallLineMatch) + 1
            } else {
                val programmaticLineMatch = testSuiteAdUnit.programmaticInstances.firstOrNull { it.id == instanceId }

                if (programmaticLineMatch != null) {
                    position += testSuiteAdUnit.waterfallInstances.size + if (testSuiteAdUnit.waterfallInstances.isEmpty()) 0 else 1
                    position += testSuiteAdUnit.programmaticInstances.indexOf(programmaticLineMatch) + 1
                } else {
                    position = -1
                }
            }
        }

        instancesListView.smoothScrollToPosition(position)
    }

    /**
     * Shows the step rows and hides the no-fill panel. resetPlacementStatus hides them again.
     */
    open fun showPlacementRequestStatus() {
        placementRequestStatus.placementStatusView.visibility = View.VISIBLE
        auctionNoFillContainer.visibility = View.GONE
    }

    /**
     * Both this method and showImpression defer through postDelayedOnMain, so their panels appear
     * 500 ms after the call, on the main thread.
     */
    open fun scheduleNoFillSummary() {
        postDelayedOnMain {
            showNoFillSummary()
        }
    }

    open fun showImpression(impressionData: ImpressionData) {
        postDelayedOnMain {
            showImpressionSummary(impressionData)
        }
    }

    /**
     * Returns the screen to its idle state: every summary and step row hidden and every step text
     * greyed. It then reloads the instance lists from the repository, which drops the statuses the
     * callbacks had set.
     */
    open fun resetPlacementStatus() {
        auctionSummary.container.visibility = View.GONE
        auctionNoFillContainer.visibility = View.GONE
        placementRequestStatus.placementStatusView.visibility = View.GONE
        placementRequestStatus.auditWaterfallText.setTextColor(placementRequestStatus.disabledTextColor)
        placementRequestStatus.auditWaterfallFinishIndicator.visibility = View.GONE
        placementRequestStatus.auditGroup.visibility = View.GONE
        placementRequestStatus.auctionText.setTextColor(placementRequestStatus.disabledTextColor)
        placementRequestStatus.auctionFinishIndicator.visibility = View.GONE
        placementRequestStatus.auctionGroup.visibility = View.GONE
        placementRequestStatus.loadingAdText.setTextColor(placementRequestStatus.disabledTextColor)
        placementRequestStatus.loadingAdFinishIndicator.visibility = View.GONE
        placementRequestStatus.programmaticGroup.visibility = View.GONE
        reloadData()
    }

    /**
     * Used by onResume. Unlike loadTestSuiteData it does not fall back to dummyPlacement, so false
     * here means the placement is gone.
     */
    protected fun isPlacementAvailable(): Boolean {
        return testSuiteRepository.getPlacementByName(arguments.getString("PLACEMENT_NAME")) != null
    }

    /**
     * Handles the auction result, with the placement id in arg1 and an AuctionFinishState in obj.
     * Messages for other placements are ignored, and errors, adapter errors and timeouts show the
     * same failure icon. Returning true marks each message as handled.
     */
    private val auctionFinishCallback = Handler.Callback {
        val arg = it.arg1
        val finish = it.obj as AuctionFinishState

        if (testSuitePlacement.id == arg) {

            placementRequestStatus.auctionFinishIndicator.run {
                visibility = View.VISIBLE
                when (finish) {
                    AuctionFinishState.FILL -> setImageDrawable(resources.getDrawable(R.drawable.fb_instance_fill))
                    AuctionFinishState.NO_FILL -> setImageDrawable(resources.getDrawable(R.drawable.fb_instance_no_fill))
                    AuctionFinishState.ERROR, AuctionFinishState.ADAPTER_ERROR, AuctionFinishState.TIMEOUT -> setImageDrawable(resources.getDrawable(R.drawable.fb_instance_failure))
                }
            }
        }
        true
    }

    /**
     * First step of a request. The placement id arrives in obj as an Int, not in arg1 as in the
     * other callbacks. It clears every step row, then enables only the audit waterfall row with
     * the requesting icon, so a repeated request restarts the display.
     */
    private val waterfallRequestCallback = Handler.Callback {
        val placementId = it.obj as Int

        if (testSuitePlacement.id == placementId) {
            placementRequestStatus.auditWaterfallText.setTextColor(placementRequestStatus.disabledTextColor)
            placementRequestStatus.auditWaterfallFinishIndicator.visibility = View.GONE
            placementRequestStatus.auditGroup.visibility = View.GONE
            placementRequestStatus.auctionText.setTextColor(placementRequestStatus.disabledTextColor)
            placementRequestStatus.auctionFinishIndicator.visibility = View.GONE
            placementRequestStatus.auctionGroup.visibility = View.GONE
            placementRequestStatus.loadingAdText.setTextColor(placementRequestStatus.disabledTextColor)
            placementRequestStatus.loadingAdFinishIndicator.visibility = View.GONE
            placementRequestStatus.programmaticGroup.visibility = View.GONE

            placementRequestStatus.auditGroup.visibility = View.VISIBLE
            placementRequestStatus.auditWaterfallText.setTextColor(placementRequestStatus.enabledTextColor)
            placementRequestStatus.auditWaterfallFinishIndicator.run {
                visibility = View.VISIBLE
                setImageDrawable(resources.getDrawable(R.drawable.fb_instance_requesting))
            }
        }
        true
    }


    /**
     * When this placement's waterfall ends, its row shows fill, no-fill or timeout. The auction
     * row is then enabled in its requesting state, so the auction step always follows the
     * waterfall step on screen.
     */
    private val waterfallFinishCallback = Handler.Callback {
        val placementId = it.arg1
        val finish = it.obj as WaterfallFinishState

        if (testSuitePlacement.id == placementId) {

            placementRequestStatus.auditWaterfallFinishIndicator.run {
                visibility = View.VISIBLE
                when (finish) {
                    WaterfallFinishState.FILL -> setImageDrawable(resources.getDrawable(R.drawable.fb_instance_fill))
                    WaterfallFinishState.NO_FILL -> setImageDrawable(resources.getDrawable(R.drawable.fb_instance_no_fill))
                    WaterfallFinishState.TIMEOUT -> setImageDrawable(resources.getDrawable(R.drawable.fb_instance_timeout))
                }
            }

            placementRequestStatus.auctionGroup.visibility = View.VISIBLE
            placementRequestStatus.auctionText.setTextColor(placementRequestStatus.enabledTextColor)
            placementRequestStatus.auctionFinishIndicator.run {
                visibility = View.VISIBLE
                setImageDrawable(resources.getDrawable(R.drawable.fb_instance_requesting))
            }
        }
        true
    }

    /**
     * Tracks loading of programmatic instances. The status is mapped once to an InstanceStatus for
     * the list and again for the step row: LOADING enables the row, success shows the fill icon,
     * and the three failure kinds share one icon. There is no placement id check, and only
     * instances matching both id and network name change.
     */
    private val pmnLoadStatusCallback = Handler.Callback {
        val pmnLoadStatus = it.obj as PmnLoadStatus

        val networkName = pmnLoadStatus.networkName
        val instanceId = pmnLoadStatus.networkInstanceId
        val loadingStatus = pmnLoadStatus.status

        val instanceStatus = when (loadingStatus) {
            LoadEventType.LOADING -> InstanceStatus.LOADING
            LoadEventType.LOAD_SUCCESS -> InstanceStatus.LOAD_SUCCESS
            LoadEventType.LOAD_FAILURE -> InstanceStatus.LOAD_FAILURE
            LoadEventType.LOAD_TIMEOUT -> InstanceStatus.LOAD_TIMEOUT
            LoadEventType.UNKNOWN_ERROR -> InstanceStatus.UNKNOWN_ERROR
        }

        when (loadingStatus) {
            LoadEventType.LOADING -> {
                placementRequestStatus.apply {
                    programmaticGroup.visibility = View.VISIBLE
                    loadingAdText.setTextColor(enabledTextColor)
                    loadingAdFinishIndicator.run {
                        visibility = View.VISIBLE
                        setImageDrawable(resources.getDrawable(R.drawable.fb_instance_requesting))
                    }
                }
            }
            LoadEventType.LOAD_SUCCESS -> {
                placementRequestStatus.loadingAdFinishIndicator.run {
                    visibility = View.VISIBLE
                    setImageDrawable(resources.getDrawable(R.drawable.fb_instance_fill))
                }
            }
            LoadEventType.LOAD_FAILURE,
            LoadEventType.LOAD_TIMEOUT,
            LoadEventType.UNKNOWN_ERROR -> {
                placementRequestStatus.loadingAdFinishIndicator.run {
                    visibility = View.VISIBLE
                    setImageDrawable(resources.getDrawable(R.drawable.fb_instance_failure))
                }
            }

        }

        // The programmatic list is replaced with updated copies and handed to its adapter before
        // scrolling, so the scroll targets the refreshed rows.
        programmaticInstances = updateLineItems(
            programmaticInstances, networkName, instanceId, instanceStatus
        )

        programmaticInstancesAdapter.items = programmaticInstances
        programmaticInstancesAdapter.notifyDataSetChanged()
        scrollToInstance(instanceId)
        true
    }

    /**
     * Applies a waterfall fetch status to the matching waterfall instance, with FetchStatus mapped
     * one to one onto InstanceStatus. A SKIPPED status still updates the row but does not scroll
     * to it.
     */
    private val lineItemStateCallback = Handler.Callback {
        val waterfallFetchInfo = it.obj as WaterfallFetchInfo

        val networkName = waterfallFetchInfo.networkName
        val instanceId = waterfallFetchInfo.networkInstanceId
        val instanceStatus = waterfallFetchInfo.fetchStatusDuringWaterfall

        val testSuiteInstanceStatus = when (instanceStatus) {
            FetchStatus.REQUESTING -> InstanceStatus.REQUESTING
            FetchStatus.FILL -> InstanceStatus.FILL
            FetchStatus.NO_FILL -> InstanceStatus.NO_FILL
            FetchStatus.TIMEOUT -> InstanceStatus.TIMEOUT
            FetchStatus.SKIPPED -> InstanceStatus.SKIPPED
            FetchStatus.CAPPED -> InstanceStatus.CAPPED
            FetchStatus.ADAPTER_ERROR -> InstanceStatus.ADAPTER_ERROR
            FetchStatus.UNSUPPORTED_AD_TYPE -> InstanceStatus.UNSUPPORTED_AD_TYPE
        }

        waterfallInstances = updateLineItems(
            waterfallInstances, networkName, instanceId, testSuiteInstanceStatus
        )

        waterfallInstancesAdapter.items = waterfallInstances
        waterfallInstancesAdapter.notifyDataSetChanged()
        if (instanceStatus != FetchStatus.SKIPPED) {
            scrollToInstance(instanceId)
        }
        true
    }

    /**
     * Works like lineItemStateCallback but for non-traditional instances, and it also stores the
     * reported price through updateLineItems. When the price is null, the instance keeps its old
     * price. This callback never scrolls.
     */
    private val nonTraditionalLineItemCallback = Handler.Callback {
        val nonTraditionalInstanceResult = it.obj as WaterfallNetworkResult

        val networkName = nonTraditionalInstanceResult.networkName
        val instanceId = nonTraditionalInstanceResult.networkInstanceId
        val instanceStatus = nonTraditionalInstanceResult.fetchStatus
        val revenue = nonTraditionalInstanceResult.price

        val testSuiteInstanceStatus = when (instanceStatus) {
            FetchStatus.REQUESTING -> InstanceStatus.REQUESTING
            FetchStatus.FILL -> InstanceStatus.FILL
            FetchStatus.NO_FILL -> InstanceStatus.NO_FILL
            FetchStatus.TIMEOUT -> InstanceStatus.TIMEOUT
            FetchStatus.SKIPPED -> InstanceStatus.SKIPPED
            FetchStatus.CAPPED -> InstanceStatus.CAPPED
            FetchStatus.ADAPTER_ERROR -> InstanceStatus.ADAPTER_ERROR
            FetchStatus.UNSUPPORTED_AD_TYPE -> InstanceStatus.UNSUPPORTED_AD_TYPE
        }

        nonTraditionalInstances = updateLineItems(
            nonTraditionalInstances, networkName, instanceId, testSuiteInstanceStatus, revenue
        )

        nonTraditionalInstancesAdapter.items = nonTraditionalInstances
        nonTraditionalInstancesAdapter.notifyDataSetChanged()
        true
    }


    /**
     * Passes refresh events to the subclass; the fragment itself reloads nothing here.
     */
    private val refreshCallback = Handler.Callback {
        onRefresh()
        true
    }

    /**
     * Pushes the three current lists into their adapters. The sections built in onViewCreated are
     * not rebuilt, so a section that was empty then stays absent.
     */
    protected fun refreshAdapters() {
        waterfallInstancesAdapter.items = waterfallInstances
        waterfallInstancesAdapter.notifyDataSetChanged()

        programmaticInstancesAdapter.items = programmaticInstances
        programmaticInstancesAdapter.notifyDataSetChanged()

        nonTraditionalInstancesAdapter.items = nonTraditionalInstances
        nonTraditionalInstancesAdapter.notifyDataSetChanged()
    }

    abstract fun onRefresh()

    /**
     * Back pops only this fragment, while close finishes the whole activity.
     */
    private fun onBackClicked(v: View) {
        activity.fragmentManager.popBackStack()
    }

    private fun onCloseClicked(v: View) {
        activity.finish()
    }

    /**
     * Re-reads the placement and ad unit from the repository, then refreshes the adapters with the
     * fresh lists.
     */
    open fun reloadData() {
        loadTestSuiteData()
        refreshAdapters()
    }

    /**
     * Defaults to false; subclasses override it to report otherwise.
     */
    open fun isAuctionSummaryEnabled(): Boolean = false

    fun goBack() {
        activity.fragmentManager.popBackStack()
    }

    /**
     * Builds a one-row, non-selectable header from fb_row_section_header, whose root must be a
     * TextView for the cast to succeed. The header is wrapped with the section's adapter, and a
     * null adapter gives a header-only section.
     */
    private fun createSectionHeader(title: String, adapter: NetworkInstanceListAdapter?): ListViewHeaderFooterAdapter {
        val inflater = LayoutInflater.from(activity)
        val headerInfo = instancesListView.FixedViewInfo().apply {
            data = title
            isSelectable = false
            this.view = inflater.inflate(R.layout.fb_row_section_header, instancesListView, false).also {
                (it as TextView).text = title
            }
        }

        val headers = ArrayList<ListView.FixedViewInfo?>(setOf(headerInfo))
        return ListViewHeaderFooterAdapter(headers, adapter)
    }

    private fun showNoFillSummary() {
        auctionSummary.container.visibility = View.GONE
        auctionNoFillContainer.visibility = View.VISIBLE
    }

    /**
     * Fills the winner panel from the impression data, then hides the no-fill panel.
     */
    private fun showImpressionSummary(impressionData: ImpressionData) {
        with(auctionSummary) {
            container.visibility = View.VISIBLE
            val instanceId = impressionData.networkInstanceId
            val winnerName = impressionData.demandSource
            val netPayoutValue = impressionData.netPayout
            val rawPrice = impressionData.advertiserDomain

            // Resolves an adapter name for the icon. A demand source containing mock uses its text
            // before the first space, so "mock Network A" gives "mock", or the whole name if there
            // is no space. Otherwise the first Network whose marketing name appears in the demand
            // source gives its canonical name, and a null demand source gives null.
            val gmsAdapterName = if (winnerName?.contains("mock") == true) {
                winnerName.substringBefore(" ", winnerName)
            } else {
                Network.values().firstOrNull {
                    winnerName?.contains(it.marketingName) == true
                }?.canonicalName
            }

            val repository = PlacementsRepository.instance
            // If no adapter matches that name, the marketplace network's adapter is looked up
            // instead. That fallback is cast to MarketplaceAdapter, and the icon comes from
            // whichever adapter was found.
            val matchingAdapter = gmsAdapterName?.let { adapterName ->
                repository.adapters.firstOrNull {
                    it.canonicalName == adapterName
                }
            } ?: Network.FYBERMARKETPLACE.canonicalName?.let { canonicalName ->
                PlacementsRepository.instance.adapters.firstOrNull {
                    it.canonicalName == canonicalName
                }
            } as MarketplaceAdapter

            networkIcon.setImageResource(matchingAdapter.getIconResource())

            with(root.context) {
                winnerText.text = getString(R.string.winner_ad, winnerName)
                // When the rendering SDK is the marketplace network, the winner line names that
                // network with the demand source in parentheses and the instance id row is hidden.
                // Otherwise the instance id is shown.
                if (impressionData.renderingSdk == Network.FYBERMARKETPLACE.marketingName) {
                    winnerText.text = getString(R.string.winner_ad, "${Network.FYBERMARKETPLACE.marketingName} ($winnerName)")
                    instanceIdText.visibility = View.GONE
                } else {
                    instanceIdText.visibility = View.VISIBLE
                    instanceIdText.text = getString(R.string.instance_id, instanceId)
                }

                netPayoutText.text = getString(R.string.net_payout, netPayoutValue.toString())
            }

            auctionNoFillContainer.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Fallback when the placement name is not in the repository: id -1, unknown ad type and
         * one ad unit with three empty lists, so adUnits.first() in loadTestSuiteData has an
         * element.
         */
        private val dummyPlacement = TestSuitePlacement(
            "Dummy placement",
            -1,
            Constants.AdType.UNKNOWN,
            listOf(
                TestSuiteAdUnit(
                    -1,
                    "Dummy AdUnit",
                    listOf(),
                    listOf(),
                    listOf()
                )
            ),
            false
        )

        private fun runFunction(function: () -> Unit) {
            function()
        }

        /**
         * Posts to the main looper after 500 ms through a new Handler, so the UI update runs on
         * the main thread even when called from another thread.
         */
        private fun postDelayedOnMain(function: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed({ runFunction(function) }, 500L)
        }

        /**
         * Returns a new list with the same size and order in which every instance is a copy.
         * Copies with both the given id and network name get the new status, and also the new
         * price when revenue is non-null. Every matching entry is updated, and with no match the
         * result is plain copies. For example, with revenue 1.5 and one match, only that copy gets
         * price 1.5 and the new status.
         */
        private fun updateLineItems(
            instances: List<TestSuiteNetworkInstance>,
            networkName: String,
            instanceId: String,
            instanceStatus: InstanceStatus,
            revenue: Double? = null
        ): ArrayList<TestSuiteNetworkInstance> {

            return ArrayList<TestSuiteNetworkInstance>(instances.size).apply {

                instances.forEach { instance ->
                    add(
                        if (instance.id == instanceId && instance.networkName == networkName) {
                            if (revenue != null) {
                                instance.copy(
                                    requestStatus = instanceStatus,
                                    price = revenue
                                )
                            } else {
                                instance.copy(requestStatus = instanceStatus)
                            }
                        } else {
                            instance.copy()
                        }
                    )
                }

            }
        }

    }

}
