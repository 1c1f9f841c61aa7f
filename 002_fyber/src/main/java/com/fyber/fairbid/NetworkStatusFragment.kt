/*
 * Shows a test-suite screen for one ad network, named by the "NETWORK_NAME" argument: a list of
 * integration checks, an optional test-mode toggle, and placement sections. onViewCreated reuses
 * or creates a NetworkStatusModel cached per network name, then buildContent creates the adapters
 * and sections, and setStatusData fills the placements and decides which sections appear.
 * Observers on the model and its test-mode observable re-run setStatusData and
 * onAdapterStateChanged when either changes. Event-bus receivers registered in onStart show
 * toasts. When the fragment is removed or its activity finishes, onDestroyView releases banners
 * and drops the cached model.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.internal.DeviceInfo
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Observer

class NetworkStatusFragment : Fragment() {

    /**
     * Registered for event-bus codes 9, 10 and 11 only between onStart and onStop, so toasts
     * appear only while the fragment is started.
     */
    val messageCallback = Handler.Callback { msg: Message -> this.handleToastMessage(msg) }
    lateinit var listView: ListView

    lateinit var statusSection: SectionItem
    lateinit var mediationAdapter: NetworkRowAdapter
    lateinit var mediationSection: SectionItem
    lateinit var biddingAdapter: NetworkRowAdapter
    lateinit var biddingSection: SectionItem
    lateinit var customAdapter: NetworkRowAdapter
    lateinit var customSection: SectionItem

    /**
     * Replaced with a new instance each time setStatusData runs; the instance made in buildContent
     * holds only the status section.
     */
    lateinit var concatAdapter: SectionedListAdapter
    /**
     * Stays null when the network does not support test mode, and testModeSection is then never
     * assigned, so every use of that section must first check this field.
     */
    var testModeAdapter: TestModeRowAdapter? = null
    /**
     * Re-renders the test-mode row whenever the model's test-mode observable notifies.
     */
    val adapterObserver = Observer { observable, _ ->
        onAdapterStateChanged(observable as TestModeObservable)
    }
    lateinit var testModeSection: SectionItem
    /**
     * Rebuilds placements and sections whenever the cached model notifies.
     */
    val statusObserver = Observer { observable, _ ->
        val data = observable as NetworkStatusModel
        setStatusData(data)
    }
    lateinit var statusAdapter: StatusRowAdapter
    /**
     * Shared with the static NetworkStatusModel.models cache; set to null in onDestroyView once
     * the fragment is removed, so later lifecycle calls that dereference it with !! assume it was
     * not cleared.
     */
    var viewModel: NetworkStatusModel? = null

    /**
     * Recomputes the check rows and re-applies the enabled rules that buildContent first applied.
     * It runs as the adapterStarted listener, so the started row and section enablement can change
     * after the screen is first shown.
     */
    private fun refreshStatus(status: AdapterStatus) {
        statusAdapter.rows = buildStatusRows(status)
        statusAdapter.notifyDataSetChanged()
        val allChecksPassed = allChecksPassed(statusAdapter.rows)
        mediationAdapter.enabled = allChecksPassed
        mediationAdapter.notifyDataSetChanged()
        biddingAdapter.enabled = allChecksPassed && status.supportsProgrammatic
        biddingAdapter.notifyDataSetChanged()
        // Custom placements need every check to pass and an integrationType other than 0; for
        // example, passed checks with integrationType 0 leave this section disabled.
        customAdapter.enabled = if (allChecksPassed) status.integrationType != 0 else false
        customAdapter.notifyDataSetChanged()
    }

    /**
     * Pushes the model's three placement lists into their adapters, then rebuilds the sectioned
     * adapter from scratch. Sections always appear in this order: status, test mode, custom,
     * mediation, bidding. A placement section with an empty list is left out, so a network with
     * only mediation placements shows status, optional test mode and mediation.
     */
    fun setStatusData(statusData: NetworkStatusModel) {

        customAdapter.placements = statusData.customPlacements
        // Each adapter starts with an empty holder map, so holders built for an earlier placement
        // list are not reused for the new one.
        customAdapter.viewHolders = HashMap()
        customAdapter.notifyDataSetChanged()

        mediationAdapter.placements = statusData.mediationPlacements
        mediationAdapter.viewHolders = HashMap()
        mediationAdapter.notifyDataSetChanged()

        biddingAdapter.placements = statusData.programmaticPlacements
        biddingAdapter.viewHolders = HashMap()
        biddingAdapter.notifyDataSetChanged()

        val sectionList = ArrayList<SectionItem>()
        sectionList.add(statusSection)
        // The test-mode section exists only when buildContent created a TestModeRowAdapter, so
        // this null check is what keeps the lateinit testModeSection from being read unset.
        if (testModeAdapter != null) {
            sectionList.add(testModeSection)
        }
        if (customAdapter.placements.size > 0) {
            sectionList.add(customSection)
        }
        if (mediationAdapter.placements.size > 0) {
            sectionList.add(mediationSection)
        }
        if (biddingAdapter.placements.size > 0) {
            sectionList.add(biddingSection)
        }
        // A new adapter is attached instead of updating the old one, so the ListView rebuilds all
        // section headers and rows.
        concatAdapter = SectionedListAdapter()
        concatAdapter.setSections(sectionList)

        listView.adapter = concatAdapter
    }

    /**
     * Passes the session id and a flag to the test-mode row. The flag is true when test mode is
     * active or not supported; for example, supported but inactive gives false, and unsupported
     * gives true whatever the active state. It does nothing when the network has no test-mode row.
     */
    fun onAdapterStateChanged(testModeObservable: TestModeObservable) {
        val adapter = testModeAdapter
        if (adapter != null) {
            adapter.testModeInfo = Pair(testModeObservable.sessionId, !(!testModeObservable.isTestModeActive && testModeObservable.isTestModeSupported))
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds every adapter and section for the network named in the arguments. It requires
     * listView to be set already, because createHeaderRow inflates into it, and, when test mode is
     * supported, viewModel must be non-null. The sectioned adapter built here holds only the
     * status section until setStatusData replaces it.
     */
    fun buildContent(view: View) {
        val inflater = LayoutInflater.from(view.context)
        val statusHeaderRows = ArrayList(Collections.singleton(createHeaderRow(inflater, "Status", R.layout.fb_row_section_header, getString(R.string.fb_ts_network_integration_status_header))))
        val deviceInfo = DeviceInfo.instance
        // The result is used without a null check here, while onViewCreated treats the same lookup
        // as possibly null.
        val status = deviceInfo.networkStatusRepository().forName(arguments!!.getString("NETWORK_NAME"))
        (view.findViewById<View>(R.id.TestSuite_Network_TitleLabel) as TextView).text = status.displayName

        val statusRows = buildStatusRows(status)
        // Computed once here; later changes reach the adapters only through refreshStatus.
        val allChecksPassed = allChecksPassed(statusRows)

        statusAdapter = StatusRowAdapter(inflater, statusRows)
        statusSection = SectionItem(statusHeaderRows, statusAdapter)

        if (status.supportsTestMode) {
            val testModeUiEntity = viewModel!!.testModeObservable
            // The row toggles test mode through the model's observable, so the toggle's state
            // lives in the cached model rather than in this fragment.
            val adapter = TestModeRowAdapter(inflater, testModeUiEntity::toggleTestMode, testModeUiEntity.isTestModeSupported)
            testModeAdapter = adapter
            val testModeRows = ArrayList(Collections.singleton(createHeaderRow(inflater, "Test Mode", R.layout.fb_row_section_header, getString(R.string.fb_ts_network_test_mode_header))))
            testModeSection = SectionItem(testModeRows, adapter)
        }

        this.mediationAdapter = NetworkRowAdapter(inflater)
        this.mediationAdapter.enabled = allChecksPassed

        mediationAdapter.notifyDataSetChanged()
        val adNetwork = status.nameResource
        val placementsHeader = ArrayList(Collections.singleton(createHeaderRow(LayoutInflater.from(activity), "Network Instances", R.layout.fb_row_section_header, getString(R.string.fb_ts_network_mediation_placements_header, getString(adNetwork)))))
        mediationSection = SectionItem(placementsHeader, mediationAdapter)

        biddingAdapter = NetworkRowAdapter(inflater)
        // Bidding placements are enabled only when all checks pass and the network supports
        // programmatic.
        biddingAdapter.enabled = allChecksPassed && status.supportsProgrammatic
        biddingAdapter.notifyDataSetChanged()
        val biddingPlacementsHeader = ArrayList(Collections.singleton(createHeaderRow(LayoutInflater.from(activity), "Programmatic Network Instances", R.layout.fb_row_section_header, getString(R.string.fb_ts_network_bidding_placements_header, getString(status.nameResource)))))
        // Networks without programmatic support get a footer row under the bidding header;
        // supported networks get an empty footer list.
        val biddingFooter: MutableList<ListView.FixedViewInfo> = if (status.supportsProgrammatic) ArrayList() else ArrayList(Collections.singleton(createHeaderRow(LayoutInflater.from(activity), "Bidding is not supported yet on this version of FairBid", R.layout.fb_row_section_footer, getString(R.string.fb_ts_network_biding_not_supported))))
        biddingSection = SectionItem(biddingPlacementsHeader, biddingFooter, biddingAdapter)

        this.customAdapter = NetworkRowAdapter(inflater)
        this.customAdapter.enabled = if (allChecksPassed) status.integrationType != 0 else false
        this.customAdapter.notifyDataSetChanged()
        val customPlacementsHeader = ArrayList(Collections.singleton(createHeaderRow(LayoutInflater.from(activity), "Custom Integration Instances", R.layout.fb_row_section_header, getString(R.string.fb_ts_network_non_traditional_placements_header, getString(status.nameResource)))))
        customSection = SectionItem(customPlacementsHeader, customAdapter)

        // If checks pass but the adapter start is still pending, the status rows are refreshed
        // once it completes, turning the pending started row into started or failed. When checks
        // already fail or the start is done, no listener is added.
        if (allChecksPassed && !status.adapterStarted.isDone) {
            status.adapterStarted.addListener(Runnable { refreshStatus(status) }, deviceInfo.executor())
        }
        concatAdapter = SectionedListAdapter()
        concatAdapter.setSections(Collections.singletonList(statusSection))
    }

    /**
     * Builds a fixed, non-selectable list row whose inflated view must have a TextView as its
     * root, because it is cast to set the text. The data string tags the row; the displayed text
     * comes from resources.
     */
    fun createHeaderRow(inflater: LayoutInflater, data: String, layoutId: Int, text: String): ListView.FixedViewInfo {
        val info = ListView.FixedViewInfo(listView)
        info.data = data
        info.isSelectable = false
        info.view = inflater.inflate(layoutId, listView, false)
        (info.view as TextView).text = text
        return info
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fb_fragment_network_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val backArrow = view.findViewById<View>(R.id.TestSuite_Network_BackImageButton)
        // Back pops this fragment off the stack, while close finishes the whole activity.
        backArrow.setOnClickListener { activity!!.fragmentManager.popBackStack() }
        val closeArrow = view.findViewById<View>(R.id.TestSuite_Network_CloseImageButton)
        closeArrow.setOnClickListener { activity!!.finish() }
        listView = view.findViewById(R.id.TestSuite_Network_StatusInfoList)

        // The network name is required; a missing argument throws here before any model is made.
        val networkName = arguments!!.getString("NETWORK_NAME")!!
        // Models are cached per network name in a static map, so a recreated view for the same
        // network reuses the controller, observable and receivers instead of registering them
        // again.
        viewModel = NetworkStatusModel.models[networkName] ?: run {
            NetworkStatusModel().also {
                val deviceInfo = DeviceInfo.instance
                val adNetwork = deviceInfo.networkStatusRepository().forName(networkName)
                        ?: throw IllegalArgumentException("Unable to obtain network status for $networkName")
                val adapter: NetworkAdapter = DeviceInfo.lazyHolder.adapterPool().getAdapter(adNetwork.network.canonicalName, false)
                        ?: throw IllegalArgumentException("Unable to get an adapter for " + adNetwork.network.canonicalName)
                val testSuiteNetworkController = TestSuiteNetworkController(adapter, DeviceInfo.lazyHolder.mediationConfig().sdkConfiguration)
                it.networkController = testSuiteNetworkController
                it.networkName = networkName
                it.testModeObservable = TestModeObservable(testSuiteNetworkController, deviceInfo.networkStatusRepository().forName(networkName))
                // Receivers for codes 33, 34 and 35 go to the model's callback and stay registered
                // across view recreation until onDestroyView removes the model.
                EventBus.registerReceiver(33, it.eventCallback)
                EventBus.registerReceiver(34, it.eventCallback)
                EventBus.registerReceiver(35, it.eventCallback)
                NetworkStatusModel.models[networkName] = it
            }
        }
        // Order matters: buildContent creates the adapters and sections that setStatusData fills,
        // and both need listView assigned above.
        buildContent(view)
        setStatusData(viewModel!!)
        onAdapterStateChanged(viewModel!!.testModeObservable)
        // Observers are added after the first render so later model changes re-render;
        // onDestroyView removes both.
        viewModel!!.addObserver(statusObserver)
        viewModel!!.testModeObservable.addObserver(adapterObserver)
        listView.adapter = concatAdapter

        // tracking
        DeviceInfo.instance.networkStatusRepository().forName(networkName)?.let {
            val reporter = DeviceInfo.lazyHolder.analyticsReporter()
            val canonicalName = it.network.canonicalName
            val event = reporter.eventFactory.create(AnalyticsEventType.TEST_SUITE_NETWORK_SCREEN_SHOWN)
            event.eventData = NetworkNameEventData(canonicalName)
            EventTracking.track(reporter.eventStore, event, "event", event, false)
        }
    }

    /**
     * Re-adds the test-mode observer and re-renders its row, so the toggle reflects any change
     * made while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        viewModel!!.testModeObservable.addObserver(adapterObserver)
        onAdapterStateChanged(viewModel!!.testModeObservable)
    }

    /**
     * These receivers are paired one for one with the unregistrations in onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.registerReceiver(9, messageCallback)
        EventBus.registerReceiver(10, messageCallback)
        EventBus.registerReceiver(11, messageCallback)
    }

    override fun onStop() {
        EventBus.unregisterReceiver(9, messageCallback)
        EventBus.unregisterReceiver(10, messageCallback)
        EventBus.unregisterReceiver(11, messageCallback)
        super.onStop()
    }

    /**
     * Always detaches both observers from the cached model. Full teardown runs only when the
     * fragment is removed or the activity finishes; a plain view recreation keeps the cached model
     * and its receivers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel!!.deleteObserver(statusObserver)
        viewModel!!.testModeObservable.deleteObserver(adapterObserver)
        if (isRemoving || activity!!.isFinishing) {
            // Banner views held by any of the three placement adapters are released before the
            // model goes away.
            for (vh in mediationAdapter.viewHolders.values) {
                if (vh is BannerViewHolder) {
                    vh.bannerView.release(false)
                }
            }
            for (vh in biddingAdapter.viewHolders.values) {
                if (vh is BannerViewHolder) {
                    vh.bannerView.release(false)
                }
            }
            for (vh in customAdapter.viewHolders.values) {
                if (vh is BannerViewHolder) {
                    vh.bannerView.release(false)
                }
            }
            val model = viewModel!!
            // Removing the model from the cache means the next screen for this network builds a
            // new controller and observable.
            NetworkStatusModel.models.remove(model.networkName)
            EventBus.unregisterReceiver(33, model.eventCallback)
            EventBus.unregisterReceiver(34, model.eventCallback)
            EventBus.unregisterReceiver(35, model.eventCallback)
            // Code 8 is unregistered for the test-mode observable's callback, although this class
            // never registers it.
            EventBus.unregisterReceiver(8, model.testModeObservable.eventCallback)
            val controller = model.networkController
            val holder = DeviceInfo.lazyHolder
            // The placements listener is removed only when the application context is available.
            if (holder.contextReference().applicationContext != null) {
                holder.placementsHandler().removePlacementsListener(controller.placementsListener)
            }
            viewModel = null
        }
    }

    /**
     * Shows a long toast with a custom layout for event codes 9, 10 and 11 and returns true; any
     * other code returns false so other handlers may process it. Code 9 expects a Pair of a name
     * and a FetchFailure and shows "name: failure message"; code 11 expects a Pair of two strings;
     * both use the error layout.
     */
    private fun handleToastMessage(message: Message): Boolean {
        var toast: Toast
        var view: View
        when (message.what) {
            9 -> {
                val pair = message.obj as Pair<String, FetchFailure>
                val second = pair.second
                val activity = activity
                val s = pair.first + ": " + second.message
                toast = Toast.makeText(activity, s, Toast.LENGTH_LONG)
                view = LayoutInflater.from(activity).inflate(R.layout.fb_error_toast, null)
                (view.findViewById<View>(android.R.id.message) as TextView).text = s
                toast.view = view
                toast.show()
                return true
            }
            10 -> {
                val activity = activity
                // For code 10 the message object is shown as text, for example "X" becomes "X: No
                // ad available", with the plain message layout.
                val s = "${message.obj}: No ad available"
                toast = Toast.makeText(activity, s, Toast.LENGTH_LONG)
                view = LayoutInflater.from(activity).inflate(R.layout.fb_message_toast, null)
                (view.findViewById<View>(android.R.id.message) as TextView).text = s
                toast.view = view
                toast.show()
                return true
            }
            11 -> {
                val pair = message.obj as Pair<String, String>
                val activity = activity
                val s = pair.first + ": " + pair.second
                toast = Toast.makeText(activity, s, Toast.LENGTH_LONG)
                view = LayoutInflater.from(activity).inflate(R.layout.fb_error_toast, null)
                (view.findViewById<View>(android.R.id.message) as TextView).text = s
                toast.view = view
                toast.show()
                return true
            }
            else -> return false
        }
    }

    companion object {

        // a row in state 3 is a failed check
        @JvmStatic
        fun allChecksPassed(list: ArrayList<StatusRow>) = list.none { it.state == 3 }
    }

    /**
     * Produces the ordered check rows read by StatusRowAdapter and allChecksPassed: configuration,
     * SDK integration, credentials, activities, permissions and adapter start. The credentials and
     * start rows are skipped when integrationType is 1, so the list holds four rows in that case
     * and six otherwise.
     */
    fun buildStatusRows(status: AdapterStatus): ArrayList<StatusRow> {

        val rows = ArrayList<StatusRow>(6)

        // MEDIATION
        val mediationRow = when {
            status.isConfigured -> StatusRow(3, R.string.fb_ts_network_configuration_ok, R.drawable.fb_ic_configured_success, 1)
            status.onlyGoogleConfigMissing -> {
                val sentenceResource = if(status.network == Network.ADMOB)
                    R.string.fb_ts_mediation_network_status_only_admob_missing_configuration
                else
                    R.string.fb_ts_mediation_network_status_only_gam_missing_configuration
                StatusRow(
                    R.string.fb_ts_network_configuration_failed,
                    R.drawable.fb_ic_configured_failure,
                    sentenceResource
                )
            }
            else -> StatusRow(
                    3,
                    R.string.fb_ts_network_configuration_failed,
                    R.drawable.fb_ic_configured_failure,
                    3
            )
        }
        rows.add(mediationRow)

        // SDK Integration
        val sdkIntegrationRow = if (status.sdkIntegrated) {
            // A version of "?" counts as unknown, so the version detail is hidden or left out of
            // the message.
            val sdkVersion = status.sdkVersionProvider.invoke()
            // The below-minimum check is tested first, so a network both below the minimum version
            // and with mismatched dependencies shows only the minimum-version message.
            if (status.belowMinimumVersion.invoke() == TriState.TRUE) {
                StatusRow(
                        5,
                        R.string.fb_ts_network_sdk_integrated,
                        R.drawable.fb_ic_sdk_integrated_failure,
                        3,
                        "?" != sdkVersion,
                        resources.getString(R.string.fb_ts_mediation_network_status_below_minimum_version, sdkVersion, status.minimumSdkVersion)
                )
            } else if (status.dependenciesMismatch) {
                var errorMessage = resources.getString(R.string.fb_ts_network_dependencies_version_do_not_match)
                if ("?" != sdkVersion) {
                    // A known version is put on its own line above the mismatch text, for example
                    // "1.2" then a newline then the message.
                    errorMessage = "$sdkVersion\n$errorMessage"
                }
                StatusRow(
                        5,
                        R.string.fb_ts_network_sdk_integrated,
                        R.drawable.fb_ic_sdk_integrated_success,
                        2,
                        true,
                        errorMessage
                )
            } else {
                StatusRow(
                        5,
                        R.string.fb_ts_network_sdk_integrated,
                        R.drawable.fb_ic_sdk_integrated_success,
                        1,
                        "?" != sdkVersion,
                        sdkVersion
                )
            }
        } else {
            // A non-integrated SDK with a disabled reason shows that reason. Reasons other than
            // the two matched here fall back to the "not specified" text, and a null reason gives
            // a row with no detail.
            val adapterDisabledReason = status.disabledReason
            if (adapterDisabledReason != null) {
                var errorMessage = getString(R.string.fb_ts_mediation_network_status_reason_not_specified)
                if (adapterDisabledReason === AdapterDisabledReason.CLEAR_TEXT_PERMITTED_IS_FALSE) {
                    errorMessage = getString(R.string.fb_ts_mediation_network_status_clear_text_traffic_permitted_false)
                } else if (adapterDisabledReason === AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET) {
                    errorMessage = getString(R.string.fb_ts_mediation_network_status_minimum_os_requirements_not_met)
                }
                StatusRow(
                        5,
                        R.string.fb_ts_network_sdk_not_integrated,
                        R.drawable.fb_ic_sdk_integrated_failure,
                        3,
                        true,
                        errorMessage
                )
            } else {
                StatusRow(
                        5,
                        R.string.fb_ts_network_sdk_not_integrated,
                        R.drawable.fb_ic_sdk_integrated_failure,
                        3
                )
            }
        }
        rows.add(sdkIntegrationRow)

        if (status.integrationType != 1) {
            // CREDENTIALS
            val credentialsFoundRow = if (status.hasCredentials) {
                val prefixed = status.credentials
                val prefixedCredentialsStringBuilder = StringBuilder()
                // Credentials are joined with a comma and line break, for example ["a", "b"] gives
                // "a,\nb"; an empty list leaves the detail hidden.
                for (credential in prefixed) {
                    if (prefixedCredentialsStringBuilder.isNotEmpty()) {
                        prefixedCredentialsStringBuilder.append(",\n")
                    }
                    prefixedCredentialsStringBuilder.append(credential)
                }
                StatusRow(
                        4,
                        R.string.fb_ts_network_credentials_found,
                        R.drawable.fb_ic_credentials_success,
                        1,
                        prefixedCredentialsStringBuilder.isNotEmpty(),
                        prefixedCredentialsStringBuilder.toString()
                )
            } else {
                StatusRow(
                        4,
                        R.string.fb_ts_network_credentials_not_found,
                        R.drawable.fb_ic_credentials_failure,
                        3
                )
            }
            rows.add(credentialsFoundRow)
        }


        // ACTIVITIES
        val customActivitiesRow =
            if (status.missingActivities.isEmpty())
                StatusRow(
                    2,
                    R.string.fb_ts_network_all_activities_present,
                    R.drawable.fb_ic_activities_success,
                    1
                )
            else
                StatusRow(
                    2,
                    R.string.fb_ts_network_missing_activities,
                    R.drawable.fb_ic_activities_failure,
                    3
                )

        rows.add(customActivitiesRow)

        // PERMISSIONS
        val permissionsRow =
            if (!status.hasMissingPermissions())
                StatusRow(
                    1,
                    R.string.fb_ts_network_all_permissions_present,
                    R.drawable.fb_ic_permissions_success,
                    1
                )
            else
                StatusRow(
                    1,
                    R.string.fb_ts_network_missing_permissions,
                    R.drawable.fb_ic_permissions_failure,
                    2
                )

        rows.add(permissionsRow)

        if (status.integrationType != 1) {
            /* adapter started */
            val startedRow = if (status.adapterStarted.isDone) {
                try {
                    if (status.adapterStarted.get()) {
                        StatusRow(
                                6,
                                R.string.fb_ts_network_adapter_started,
                                R.drawable.fb_ic_network_started,
                                1
                        )
                    } else {
                        StatusRow(
                                6,
                                R.string.fb_ts_network_adapter_failed_to_start,
                                R.drawable.fb_ic_network_failed_to_start,
                                3
                        )
                    }
                } catch (ex: Exception) {
                    // An AdapterException cause supplies its reason description as the detail;
                    // otherwise the exception's own message is used, and an empty string when that
                    // is null.
                    var message: String? = ex.message
                    val cause = ex.cause
                    if (cause is AdapterException) {
                        message = cause.reason.description
                    }
                    StatusRow(
                            6,
                            R.string.fb_ts_network_adapter_failed_to_start,
                            R.drawable.fb_ic_network_failed_to_start,
                            3,
                            true,
                            message ?: ""
                    )
                }
            } else {
                StatusRow(
                        6,
                        R.string.fb_ts_network_adapter_not_started_yet,
                        R.drawable.fb_ic_network_started,
                        1
                )
            }
            rows.add(startedRow)
        }

        return rows
    }
}
