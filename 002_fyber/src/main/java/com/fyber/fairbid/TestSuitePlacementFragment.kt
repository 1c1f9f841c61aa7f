/*
 * Shows one placement's ad instances during a test-suite run and updates that screen live as
 * request events arrive. onViewCreated resolves the placement and ad unit from the fragment
 * arguments and builds one sectioned list from three instance adapters (non-traditional,
 * waterfall, programmatic). It then registers Handler callbacks on EventBus, and onDestroyView
 * unregisters the same code and callback pairs. Each callback replaces one of the three instance
 * lists with an updated copy, pushes it into its adapter and can scroll the list or switch icons
 * in the request-status rows. Subclasses supply refreshInstances and their own extra listeners;
 * Factory chooses the subclass and fills the argument bundle.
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

import androidx.annotation.DrawableRes

import com.fyber.fairbid.NonTraditionalNetworksRequest.InstanceStatusEvent
import com.fyber.fairbid.Waterfall.AuditOutcome
import com.fyber.fairbid.Waterfall.FetchStatus
import com.fyber.fairbid.Waterfall.InstanceFetchStatus
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

import java.util.ArrayList
import java.util.Locale

/**
 * Base for the banner and non-banner placement detail screens; most lifecycle overrides are final,
 * so subclasses hook in only through the abstract methods and the open resetViews, reloadPlacement
 * and shouldSkipRefresh.
 */
abstract class TestSuitePlacementFragment : Fragment() {

    companion object {
        /**
         * Fallback used when the placement named in the arguments is not found. It has exactly one
         * ad unit, so the first() fallback in loadPlacementArguments always has an element to
         * return.
         */
        @JvmField
        val DUMMY_PLACEMENT = AdUnit(
            "Dummy placement",
            -1,
            Constants.AdType.UNKNOWN,
            listOf(
                TestSuiteAdUnit(
                    id = -1,
                    name = "Dummy AdUnit",
                    waterfallInstances = emptyList(),
                    programmaticInstances = emptyList(),
                    nonTraditionalInstances = emptyList()
                )
            ),
            isMrec = false
        )

        // Runs the action on the main thread after 500 ms
        @JvmStatic
        fun runDelayed(action: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed({ action() }, 500L)
        }

        @JvmStatic
        fun updateInstanceStatus(
            instances: List<NetworkInstanceInfo>,
            networkName: String,
            networkInstanceId: String,
            status: AdUnitState,
            toDouble: Double?
        ): ArrayList<NetworkInstanceInfo> {
            // Capacity is preset because the result always has exactly one entry per input entry.
            val newList = ArrayList<NetworkInstanceInfo>(instances.size)

            for (instance in instances) {
                newList.add(
                    if (instance.id == networkInstanceId && instance.networkName == networkName) {
                        if (toDouble != null) {
                            instance.copy(
                                price = toDouble,
                                requestStatus = status
                            )
                        } else {
                            instance.copy(requestStatus = status)
                        }
                    } else {
                        instance.copy()
                    }
                )
            }

            return newList
        }
    }

    /**
     * Shared placement store; both loadPlacementArguments and onResume look the placement up here
     * by name.
     */
    val placementRepository = PlacementsRepository.getInstance()

    lateinit var testSuitePlacement: AdUnit
    lateinit var testSuiteAdUnit: TestSuiteAdUnit

    /**
     * The three instance lists are the current state the screen shows. Callbacks replace them
     * wholesale with updated copies rather than editing them in place, and refreshAdapters pushes
     * them to the adapters.
     */
    var waterfallInstances: List<NetworkInstanceInfo> = listOf()
    var programmaticInstances: List<NetworkInstanceInfo> = listOf()
    var nonTraditionalInstances: List<NetworkInstanceInfo> = listOf()

    lateinit var waterfallInstancesListAdapter: InstancesListAdapter
    lateinit var programmaticInstancesAdapter: InstancesListAdapter
    lateinit var nonTraditionalInstancesListAdapter: InstancesListAdapter

    lateinit var instancesListView: ListView

    lateinit var placementRequestStatus: PlacementRequestStatus

    lateinit var auctionNoFillContainer: View
    lateinit var auctionSummary: AuctionSummaryViews

    /**
     * Handles load-status messages whose obj is a PmnLoadStatus; unlike the placement-level
     * callbacks it does not compare a placement id before acting.
     */
    val pmnLoadStatusCallback = Handler.Callback { message ->
        fun onPmnLoadStatus(): Boolean {
            val pmnLoadStatus = message.obj as PmnLoadStatus
            val networkName = pmnLoadStatus.networkName
            val networkInstanceId = pmnLoadStatus.networkInstanceId
            // The when is exhaustive over PmnLoadStatus.Status, so adding a status there makes
            // this mapping fail to compile until it is handled.
            val status = when (pmnLoadStatus.state) {
                PmnLoadStatus.Status.LOADING -> AdUnitState.LOADING
                PmnLoadStatus.Status.LOAD_SUCCESS -> AdUnitState.LOAD_SUCCESS
                PmnLoadStatus.Status.LOAD_FAILURE -> AdUnitState.LOAD_FAILURE
                PmnLoadStatus.Status.LOAD_TIMEOUT -> AdUnitState.LOAD_TIMEOUT
                PmnLoadStatus.Status.UNKNOWN_ERROR -> AdUnitState.UNKNOWN_ERROR
            }

            val placementRequestStatusView = placementRequestStatus

            when (pmnLoadStatus.state) {
                // Only LOADING makes the loading row and label visible and active; the other
                // branches just set the loading icon, so they show on a row that an earlier
                // LOADING message has opened.
                PmnLoadStatus.Status.LOADING -> placementRequestStatusView.apply {
                    showLoadingRowWithIcon(R.drawable.fb_instance_requesting)
                }
                PmnLoadStatus.Status.LOAD_SUCCESS -> placementRequestStatusView.apply {
                    loadingIcon.apply {
                        visibility = View.VISIBLE
                        setImageDrawable(resources.getDrawable(R.drawable.fb_instance_fill))
                    }
                }
                PmnLoadStatus.Status.LOAD_FAILURE,
                PmnLoadStatus.Status.LOAD_TIMEOUT,
                PmnLoadStatus.Status.UNKNOWN_ERROR -> placementRequestStatusView.apply {
                    loadingIcon.apply {
                        visibility = View.VISIBLE
                        setImageDrawable(resources.getDrawable(R.drawable.fb_instance_failure))
                    }
                }
            }

            // Load events change only the programmatic list; the price stays as it was because
            // null is passed.
            programmaticInstances =
                updateInstanceStatus(
                    programmaticInstances,
                    networkName,
                    networkInstanceId,
                    status,
                    null
                )

            programmaticInstancesAdapter.updateInstances(programmaticInstances)

            scrollToInstance(networkInstanceId)

            // Returning true tells the Handler that the message was handled.
            return true
        }

        onPmnLoadStatus()
    }

    /**
     * Handles auction-finish messages: arg1 carries the placement id and obj the
     * AuctionFinishState. It sets the final result icon only when the id matches this screen's
     * placement.
     */
    val auctionFinishCallback = Handler.Callback { message ->
        val fragment: TestSuitePlacementFragment = this

        fun onAuctionFinished(): Boolean {
            val placementId = message.arg1
            val status = message.obj as AuctionFinishState

            if (fragment.testSuitePlacement.id == placementId) {
                fragment.placementRequestStatus.apply {
                    resultIcon.visibility = View.VISIBLE

                    when (status) {
                        AuctionFinishState.FILL -> {
                            resultIcon.setImageDrawable(
                                resultIcon.resources.getDrawable(R.drawable.fb_instance_fill)
                            )
                        }
                        AuctionFinishState.NO_FILL -> {
                            resultIcon.setImageDrawable(
                                resultIcon.resources.getDrawable(R.drawable.fb_instance_no_fill)
                            )
                        }
                        // Both error kinds share the failure icon.
                        AuctionFinishState.ADAPTER_ERROR,
                        AuctionFinishState.REQUEST_ERROR -> {
                            resultIcon.setImageDrawable(
                                resultIcon.resources.getDrawable(R.drawable.fb_instance_failure)
                            )
                        }
                    }
                }
            }

            return true
        }

        onAuctionFinished()
    }

    /**
     * Handles the start of a placement request. The placement id comes from obj as an Int, not
     * from arg1, so a message carrying a different type in obj would throw here.
     */
    val requestingCallback = Handler.Callback { message ->
        val fragment: TestSuitePlacementFragment = this

        fun onFetchingPlacement(): Boolean {
            val placementId = message.obj as Int

            if (fragment.testSuitePlacement.id == placementId) {
                // All three status rows are collapsed and greyed first so that icons left over
                // from a previous request do not stay visible, then only the requesting row is
                // opened.
                fragment.placementRequestStatus.apply {
                    loadingLabel.setTextColor(inactiveColor)
                    loadingRow.visibility = View.GONE
                    loadingIcon.visibility = View.GONE

                    resultLabel.setTextColor(inactiveColor)
                    resultRow.visibility = View.GONE
                    resultIcon.visibility = View.GONE

                    requestingLabel.setTextColor(inactiveColor)
                    requestingRow.visibility = View.GONE
                    requestingIcon.visibility = View.GONE
                }

                fragment.placementRequestStatus.showRequestingRowWithIcon(
                    R.drawable.fb_instance_requesting
                )
            }

            return true
        }

        onFetchingPlacement()
    }

    /**
     * Handles waterfall completion for this placement. It marks the requesting row with the
     * waterfall outcome and opens the result row with a pending icon, which auctionFinishCallback
     * later replaces with the auction result.
     */
    val waterfallFinishCallback = Handler.Callback { message ->
        val fragment: TestSuitePlacementFragment = this

        fun onWaterfallFinished(): Boolean {
            val placementId = message.arg1
            val auditOutcome = message.obj as AuditOutcome

            if (fragment.testSuitePlacement.id == placementId) {
                fragment.placementRequestStatus.apply {
                    requestingIcon.visibility = View.VISIBLE

                    when (auditOutcome) {
                        AuditOutcome.FILL ->
                            requestingIcon.setImageDrawable(
                                requestingIcon.resources.getDrawable(R.drawable.fb_instance_fill)
                            )
                        AuditOutcome.NO_FILL ->
                            requestingIcon.setImageDrawable(
                                requestingIcon
                                    .resources.getDrawable(R.drawable.fb_instance_no_fill)
                            )
                        AuditOutcome.TIMEOUT ->
                            requestingIcon.setImageDrawable(
                                requestingIcon
                                    .resources.getDrawable(R.drawable.fb_instance_timeout)
                            )
                    }

                    // The result row becomes visible here rather than in requestingCallback, so it
                    // appears only after the waterfall stage reports.
                    resultRow.visibility = View.VISIBLE
                    resultLabel.setTextColor(activeColor)

                    resultIcon.visibility = View.VISIBLE
                    resultIcon.setImageDrawable(
                        resultIcon.resources.getDrawable(R.drawable.fb_instance_requesting)
                    )
                }
            }

            return true
        }

        onWaterfallFinished()
    }

    /**
     * Handles per-instance waterfall fetch messages. Each FetchStatus maps to one AdUnitState; for
     * example EXCESSIVE shows as CAPPED and REQUEST_ERROR as UNSUPPORTED_AD_TYPE.
     */
    val waterfallLineItemCallback = Handler.Callback { message ->
        val fragment: TestSuitePlacementFragment = this

        fun onWaterfallLineItem(): Boolean {
            val instanceFetchStatus = message.obj as InstanceFetchStatus
            val networkName = instanceFetchStatus.networkName
            val networkInstanceId = instanceFetchStatus.networkInstanceId
            val fetchStatus = instanceFetchStatus.fetchStatus
            val state = when (fetchStatus) {
                FetchStatus.FILL -> AdUnitState.FILL
                FetchStatus.NO_FILL -> AdUnitState.NO_FILL
                FetchStatus.TIMEOUT -> AdUnitState.TIMEOUT
                FetchStatus.ADAPTER_ERROR -> AdUnitState.ADAPTER_ERROR
                FetchStatus.IN_FLIGHT -> AdUnitState.REQUESTING
                FetchStatus.SKIPPED -> AdUnitState.SKIPPED
                FetchStatus.EXCESSIVE -> AdUnitState.CAPPED
                FetchStatus.REQUEST_ERROR -> AdUnitState.UNSUPPORTED_AD_TYPE
            }

            fragment.waterfallInstances =
                updateInstanceStatus(
                    fragment.waterfallInstances,
                    networkName,
                    networkInstanceId,
                    state,
                    null
                )

            fragment.waterfallInstancesListAdapter.updateInstances(fragment.waterfallInstances)

            // Skipped instances are updated in the list but do not pull the scroll position, so
            // passing over many skipped entries does not move the view.
            if (fetchStatus != FetchStatus.SKIPPED) {
                scrollToInstance(networkInstanceId)
            }

            return true
        }

        onWaterfallLineItem()
    }

    /**
     * Like waterfallLineItemCallback but for non-traditional instances. It also passes the event's
     * value as the instance price, and it never scrolls.
     */
    val nonTraditionalLineItemCallback = Handler.Callback { message ->
        val fragment: TestSuitePlacementFragment = this

        fun onNonTraditionalLineItem(): Boolean {
            val instanceStatusEvent = message.obj as InstanceStatusEvent
            val networkName = instanceStatusEvent.networkName
            val networkInstanceId = instanceStatusEvent.networkInstanceId
            val fetchStatus = instanceStatusEvent.status
            val value = instanceStatusEvent.value
            val state = when (fetchStatus) {
                FetchStatus.FILL -> AdUnitState.FILL
                FetchStatus.NO_FILL -> AdUnitState.NO_FILL
                FetchStatus.TIMEOUT -> AdUnitState.TIMEOUT
                FetchStatus.ADAPTER_ERROR -> AdUnitState.ADAPTER_ERROR
                FetchStatus.IN_FLIGHT -> AdUnitState.REQUESTING
                FetchStatus.SKIPPED -> AdUnitState.SKIPPED
                FetchStatus.EXCESSIVE -> AdUnitState.CAPPED
                FetchStatus.REQUEST_ERROR -> AdUnitState.UNSUPPORTED_AD_TYPE
            }

            fragment.nonTraditionalInstances =
                updateInstanceStatus(
                    fragment.nonTraditionalInstances,
                    networkName,
                    networkInstanceId,
                    state,
                    value
                )

            fragment.nonTraditionalInstancesListAdapter
                .updateInstances(fragment.nonTraditionalInstances)

            return true
        }

        onNonTraditionalLineItem()
    }

    /**
     * The message contents are ignored; any reload message makes the subclass refresh its
     * instances.
     */
    val reloadCallback = Handler.Callback {
        val fragment: TestSuitePlacementFragment = this

        fun onReload(): Boolean {
            fragment.refreshInstances()
            return true
        }

        onReload()
    }

    /**
     * Re-reads the placement and ad unit from the repository and arguments, then pushes the
     * resulting lists into the adapters.
     */
    open fun reloadPlacement() {
        loadPlacementArguments()
        refreshAdapters()
    }

    /**
     * Converts an instance id into a row position in the sectioned list, where sections appear in
     * the order non-traditional, waterfall, programmatic and each has one header row. An id found
     * in none of the three ad-unit lists gives -1.
     */
    fun scrollToInstance(instanceId: String) {
        // It counts the non-traditional header row and its rows, and non-traditional
        // instances are searched only when that list is non-empty.
        val nonTraditionalInstancesOffset =
            if (nonTraditionalInstances.isNotEmpty()) nonTraditionalInstances.size + 1 else 0
        // The offset is taken from the current list while indexes come from testSuiteAdUnit's
        // lists; both have the same length because updateInstanceStatus keeps the size.
        val nonTraditionalInstance =
            if (nonTraditionalInstancesOffset > 0) {
                testSuiteAdUnit.nonTraditionalInstances.firstOrNull { it.id == instanceId }
            } else {
                null
            }
        // Positions skip the section header rows placed before each list
        val requestedPosition =
            if (nonTraditionalInstance != null) {
                // The non-traditional section comes first, so its header is row 0 and index i sits
                // at row i + 1.
                testSuiteAdUnit.nonTraditionalInstances.indexOf(nonTraditionalInstance) + 1
            } else {
                val waterfallPosition = testSuiteAdUnit.waterfallInstances
                    .firstOrNull { it.id == instanceId }

                if (waterfallPosition != null) {
                    // Example with two non-traditional instances: the offset is 3, so waterfall
                    // index 0 lands at 0 + 1 + 3 = 4, after the non-traditional header, its two
                    // rows and the waterfall header.
                    testSuiteAdUnit.waterfallInstances.indexOf(waterfallPosition) + 1 +
                        nonTraditionalInstancesOffset
                } else {
                    val programmaticPosition = testSuiteAdUnit.programmaticInstances
                        .firstOrNull { it.id == instanceId }
                    if (programmaticPosition != null) {
                        // Programmatic rows come after the waterfall section, so the waterfall
                        // header, when present, and the programmatic header are added. Example with
                        // no non-traditional instances, three waterfall instances and programmatic
                        // index 0: 3 + 1 + 0 + 1 = 5. That is waterfall
                        // header 0, waterfall rows 1–3, programmatic header 4, first programmatic
                        // row 5.
                        testSuiteAdUnit.waterfallInstances.size +
                            (if (testSuiteAdUnit.waterfallInstances.isNotEmpty()) 1 else 0) +
                            testSuiteAdUnit.programmaticInstances.indexOf(programmaticPosition) + 1 +
                            nonTraditionalInstancesOffset
                    } else {
                        -1
                    }
                }
            }
        instancesListView.smoothScrollToPosition(requestedPosition)
    }

    /**
     * Pushes the current state of all three instance lists into their adapters; the adapters must
     * already have been created in onViewCreated.
     */
    fun refreshAdapters() {
        waterfallInstancesListAdapter.updateInstances(waterfallInstances)
        programmaticInstancesAdapter.updateInstances(programmaticInstances)
        nonTraditionalInstancesListAdapter.updateInstances(nonTraditionalInstances)
    }

    /**
     * Reads the placement name and optional ad-unit id from the arguments that Factory sets. A
     * missing placement falls back to DUMMY_PLACEMENT, and a missing or unmatched ad-unit id falls
     * back to the placement's first ad unit.
     */
    fun loadPlacementArguments() {
        testSuitePlacement =
            placementRepository.findPlacement(arguments.getString("PLACEMENT_NAME"))
                ?: DUMMY_PLACEMENT

        testSuiteAdUnit =
            testSuitePlacement.adUnits
                .firstOrNull { it.idString == arguments.getString("AD_UNIT_ID") }
                  ?: testSuitePlacement.adUnits.first()

        // The instance lists are reset from the ad unit here, so any statuses that callbacks
        // applied earlier are dropped.
        waterfallInstances = testSuiteAdUnit.waterfallInstances
        programmaticInstances = testSuiteAdUnit.programmaticInstances
        nonTraditionalInstances = testSuiteAdUnit.nonTraditionalInstances
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * When the placement is no longer in the repository on resume, the fragment pops itself off
     * the back stack instead of showing stale data.
     */
    final override fun onResume() {
        super.onResume()
        val fragment: TestSuitePlacementFragment = this

        fun onResume(): Boolean {
            val anyPlacement = fragment.placementRepository.findPlacement(
                fragment.arguments.getString("PLACEMENT_NAME"))
            if (anyPlacement == null) {
                fragment.goBack()
            }
            return true
        }

        onResume()
    }

    /**
     * Every callback registered at the end of onViewCreated is removed here, so events stop
     * reaching views that have been destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Same code and callback pairs as registered in onViewCreated.
        EventBus.unregisterReceiver(16,
            waterfallLineItemCallback)
        EventBus.unregisterReceiver(36,
            nonTraditionalLineItemCallback)
        EventBus.unregisterReceiver(17,
            waterfallFinishCallback)
        EventBus.unregisterReceiver(18,
            auctionFinishCallback)
        EventBus.unregisterReceiver(6,
            reloadCallback)
        EventBus.unregisterReceiver(19, pmnLoadStatusCallback)
        EventBus.unregisterReceiver(20, requestingCallback)
        unregisterExtraListeners()
    }

    abstract fun registerExtraListeners()

    abstract fun unregisterExtraListeners()

    /**
     * The order matters here. The lateinit placement, views and adapters are all assigned before
     * any of them are read, and the EventBus receivers are registered last, so no callback can
     * touch an uninitialized property.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadPlacementArguments()
        bindClickListeners(view)

        view.findViewById<TextView>(R.id.placements_header)
            .setText(testSuitePlacement.adType.toString().toUpperCase(Locale.getDefault()))

        view.findViewById<TextView>(R.id.placements_header_2)
            .setText(testSuitePlacement.placementName)

        view.findViewById<TextView>(R.id.placements_header_3)
            .setText(getString(R.string.fb_ts_network_placement_details_header_placement_id,
                testSuitePlacement.placementId))

        // The sub-header with the ad-unit name appears only when an ad-unit id was passed, even
        // though testSuiteAdUnit always falls back to the first ad unit.
        if (arguments.getString("AD_UNIT_ID") != null) {
            view.findViewById<TextView>(R.id.placements_sub_header_2).apply {
                text = testSuiteAdUnit.name
                visibility = View.VISIBLE
            }
        }

        auctionNoFillContainer = view.findViewById(R.id.auction_summary_no_fill_container)
        auctionSummary = AuctionSummaryViews(view)
        placementRequestStatus = PlacementRequestStatus(view)

        instancesListView =
            view.findViewById(R.id.instances_within_placement_info_list)

        LayoutInflater.from(view.context).let {
            waterfallInstancesListAdapter =
                InstancesListAdapter(it)
            programmaticInstancesAdapter =
                InstancesListAdapter(it)
            nonTraditionalInstancesListAdapter =
                InstancesListAdapter(it)
        }

        // Adapters are filled before the sections are built because the section checks below read
        // their item counts.
        refreshAdapters()

        val reportRows = mutableListOf<SectionItem>()

        // Sections are added in the order non-traditional, waterfall, programmatic, and an empty
        // list gets no header. scrollToInstance's position arithmetic relies on this same order
        // and header rule.
        if (nonTraditionalInstancesListAdapter.items.size > 0) {
            reportRows.add(
                createSectionHeader(
                    activity.getString(R.string.fb_ts_non_traditional_instances_header),
                    nonTraditionalInstancesListAdapter
                )
            )
        }

        if (waterfallInstancesListAdapter.items.size > 0) {
            reportRows.add(
                createSectionHeader(
                    activity.getString(R.string.fb_ts_waterfall_instances_header),
                    waterfallInstancesListAdapter
                )
            )
        }

        if (programmaticInstancesAdapter.items.size > 0) {
            reportRows.add(
                createSectionHeader(
                    activity.getString(R.string.fb_ts_waterfall_bidding_instances_header),
                    programmaticInstancesAdapter
                )
            )
        }

        // Show an empty-state header when no section has instances
        if (reportRows.isEmpty()) {
            reportRows.add(
                createSectionHeader(
                    activity.getString(R.string.fb_ts_waterfall_instances_empty_header),
                    null
                )
            )
        }

        // A single ListView shows every section; each SectionItem supplies its header rows and the
        // adapter for the rows under them.
        instancesListView.adapter = SectionedListAdapter().apply {
            setSections(reportRows)
        }

        // Reports that this placement screen was shown, sending only the ad-type id and placement
        // id and marking the placement as not active.
        DeviceInfo.provider.reporter.let { reporter ->
            val placementId = testSuitePlacement.id
            val adType = testSuitePlacement.adType

            val event = reporter.eventFactory.createEvent(EventId.TEST_SUITE_PLACEMENT_SCREEN_SHOWN)
            val placementInfo = PlacementInfo(
                null,
                null,
                AdTypeMapper.toAdTypeId(adType),
                placementId,
                null,
                null
            )
            placementInfo.active = false
            event.placementInfo = placementInfo
            EventSubmitter.submit(reporter.eventSender, event, "event", event, false)
        }

        EventBus.registerReceiver(16,
            waterfallLineItemCallback)
        EventBus.registerReceiver(36,
            nonTraditionalLineItemCallback)
        EventBus.registerReceiver(17,
            waterfallFinishCallback)
        EventBus.registerReceiver(18,
            auctionFinishCallback)
        EventBus.registerReceiver(6,
            reloadCallback)
        EventBus.registerReceiver(19, pmnLoadStatusCallback)
        EventBus.registerReceiver(20, requestingCallback)
        registerExtraListeners()
    }

    /**
     * Inflates a section header row without attaching it, passing the list only as the layout
     * parent, and wraps it as a non-selectable fixed row. It returns that one header row paired
     * with the adapter, which is null for the empty-state header.
     */
    fun createSectionHeader(
        titleLabel: String,
        instancesAdapter: InstancesListAdapter?
    ): SectionItem {
        return LayoutInflater.from(activity).inflate(R.layout.fb_row_section_header,
            instancesListView,
            false)
            .apply<View> {
                (this as TextView).text = titleLabel
            }
            .let {
                val row = ListView.FixedViewInfo(instancesListView).apply {
                    data = titleLabel
                    isSelectable = false
                    view = it
                }

                SectionItem(ArrayList(setOf(row)), instancesAdapter)
            }
    }

    /**
     * Hides the auction summary, the no-fill container and the whole request-status block, greys
     * and collapses its three rows, and then reloads the placement so the lists start from fresh
     * statuses.
     */
    open fun resetViews() {
        auctionSummary.container.visibility = View.GONE
        auctionNoFillContainer.visibility = View.GONE
        placementRequestStatus.container.visibility = View.GONE
        placementRequestStatus.apply {
            loadingLabel.setTextColor(inactiveColor)
            loadingIcon.visibility = View.GONE
            loadingRow.visibility = View.GONE

            resultLabel.setTextColor(inactiveColor)
            resultIcon.visibility = View.GONE
            resultRow.visibility = View.GONE

            requestingLabel.setTextColor(inactiveColor)
            requestingIcon.visibility = View.GONE
            requestingRow.visibility = View.GONE
        }
        reloadPlacement()
    }

    open fun shouldSkipRefresh(): Boolean {
        return false
    }

    abstract fun refreshInstances()

    /**
     * Back only pops this fragment, while close finishes the whole hosting activity.
     */
    fun bindClickListeners(view: View) {
        view.findViewById<View>(R.id.back).setOnClickListener {
            onBackClick()
        }

        view.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener {
            onCloseClick()
        }
    }

    /**
     * Opens the loading row, makes its label active and shows the given drawable as its icon.
     */
    private fun PlacementRequestStatus.showLoadingRowWithIcon(@DrawableRes icon: Int) {
        loadingRow.visibility = View.VISIBLE
        loadingLabel.setTextColor(activeColor)

        loadingIcon.apply {
            visibility = View.VISIBLE
            setImageDrawable(resources.getDrawable(icon))
        }
    }

    /**
     * Same pattern as showLoadingRowWithIcon, applied to the requesting row.
     */
    private fun PlacementRequestStatus.showRequestingRowWithIcon(@DrawableRes icon: Int) {
        requestingRow.visibility = View.VISIBLE
        requestingLabel.setTextColor(activeColor)

        requestingIcon.apply {
            visibility = View.VISIBLE
            setImageDrawable(resources.getDrawable(icon))
        }
    }

    private fun onBackClick() = goBack()

    private fun onCloseClick() {
        activity.finish()
    }

    fun goBack() {
        activity.fragmentManager.popBackStack()
    }

    /**
     * Picks the banner detail fragment for BANNER placements and the general one otherwise. Both
     * get the placement name and, only when an ad unit is given, its id; only the banner bundle
     * also gets IS_MREC.
     */
    object Factory {
        @JvmStatic
        fun createFragment(
            placement: AdUnit,
            adUnit: TestSuiteAdUnit?
        ): TestSuitePlacementFragment =
            if (placement.adType == Constants.AdType.BANNER) {
                val adUnitId = adUnit?.idString
                val bannerPlacementDetailsFragment = BannerPlacementDetailsFragment()
                val bundle = Bundle()
                bundle.putString("PLACEMENT_NAME", placement.placementName)
                // Leaving AD_UNIT_ID out keeps the sub-header hidden and makes
                // loadPlacementArguments fall back to the first ad unit.
                if (adUnitId != null) {
                    bundle.putString("AD_UNIT_ID", adUnitId)
                }
                bundle.putBoolean("IS_MREC", placement.isMrec)
                bannerPlacementDetailsFragment.arguments = bundle

                bannerPlacementDetailsFragment
            } else {
                val adUnitId = adUnit?.idString
                val placementDetailsFragment = PlacementDetailsFragment()
                val bundle = Bundle()
                bundle.putString("PLACEMENT_NAME", placement.placementName)
                if (adUnitId != null) {
                    bundle.putString("AD_UNIT_ID", adUnitId)
                }
                placementDetailsFragment.arguments = bundle

                placementDetailsFragment
            }
    }
}
