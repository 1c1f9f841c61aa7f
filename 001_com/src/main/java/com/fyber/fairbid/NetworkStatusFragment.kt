/*
 * Shows a test-suite status screen for one ad network, named by the "NETWORK_NAME" argument: a
 * list of integration checks, an optional test-mode row, and three placement lists (network
 * instances, programmatic instances and custom-integration instances). The per-network model, a
 * NetworkInstancesObservable, is kept in a static cache keyed by network name, so it survives view
 * recreation; only a real removal or a finishing activity tears it down. onViewCreated finds or
 * builds the model, buildSections creates every adapter, and bindModel then fills them and
 * rebuilds the concatenated list. Model and test-mode changes arrive through java.util.Observer
 * callbacks, and toast events arrive through EventBus while the fragment is started.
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
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.FetchCacheKeyPlacementIdProvider
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Observable
import java.util.Observer

class NetworkStatusFragment : Fragment() {
    private var listView: ListView? = null
    private var headerSection: ListViewHeaderFooterAdapter? = null
    private var placementsAdapter: PlacementListAdapter2? = null
    private var placementsSection: ListViewHeaderFooterAdapter? = null
    private var biddingAdapter: PlacementListAdapter2? = null
    private var biddingSection: ListViewHeaderFooterAdapter? = null
    private var customAdapter: PlacementListAdapter2? = null
    private var customSection: ListViewHeaderFooterAdapter? = null
    private var concatAdapter: ConcatAdapter? = null
    private var testModeAdapter: TestModeAdapter? = null
    private var testModeSection: ListViewHeaderFooterAdapter? = null
    /**
     * Assigned in onViewCreated from the shared cache, so the same instance can outlive this
     * fragment's view and be handed to the next one.
     */
    private lateinit var networkAdapterViewModel: NetworkInstancesObservable
    private lateinit var statusInfoAdapter: StatusInfoAdapter

    /**
     * Created once and reused, so the deleteObserver call in onDestroyView removes exactly the
     * object that onViewCreated registered.
     */
    val modelObserver: Observer by lazy { createModelObserver() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fb_fragment_network_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var networkName: String? = null
        val arguments = getArguments()
        if (arguments != null) {
            networkName = arguments.getString("NETWORK_NAME")
        }
        // Without a network name nothing can be looked up, so the fragment pops itself off the
        // back stack and returns before any view or model setup.
        if (networkName == null) {
            Logger.error(
                    "NetworkStatusFragment - Critical error: ARG_KEY_NETWORK_NAME is missing from arguments. This fragment cannot function.")
            val fragmentManager = getActivity()?.fragmentManager
            if (fragmentManager != null) {
                fragmentManager.popBackStack()
            }
            return
        }

        view.findViewById<View>(R.id.TestSuite_Network_BackImageButton).setOnClickListener { v -> onBackClicked(v) }
        view.findViewById<View>(R.id.TestSuite_Network_CloseImageButton).setOnClickListener { v -> onCloseClicked(v) }

        listView = view.findViewById<ListView>(R.id.TestSuite_Network_StatusInfoList)

        // Reusing the cached model avoids building a second controller and registering its
        // callback on the bus a second time when only the view was recreated.
        var model = NetworkInstancesObservable.instanceCache[networkName] as NetworkInstancesObservable?
        if (model == null) {
            val fairBid = FairBidInternal.INSTANCE

            val status = fairBid.getAdapterStatusRepository().forName(networkName)
            if (status == null) {
                // Both lookups are hard requirements; a missing status or adapter stops the
                // fragment with an exception instead of showing a partial screen.
                throw IllegalArgumentException("Unable to obtain network status for $networkName")
            }

            val adapter = fairBid.getAdapterPool().getAdapter(status.network.canonicalName, false)
            if (adapter == null) {
                throw IllegalArgumentException(
                        "Unable to get an adapter for " + status.network.canonicalName)
            }

            val sdkConfiguration = fairBid.getMediationConfig().sdkConfiguration
            val placementIdProvider =
                    FairBidInternal.dependencies.placementIdProviderLazy.value as FetchCacheKeyPlacementIdProvider
            val controller = TestSuiteNetworkController(adapter, sdkConfiguration, placementIdProvider)

            // The notifier stays null when this lookup returns null; every test-mode binding below
            // checks odt for null, so the test-mode row then never gets a state.
            var notifier: OdtChangeNotifier? = null
            val odtStatus = fairBid.getAdapterStatusRepository().forName(networkName)
            if (odtStatus != null) {
                notifier = OdtChangeNotifier(controller, odtStatus)
            }

            model = NetworkInstancesObservable(networkName, controller, notifier)
            // These registrations belong to the cached model, not to the view; they are undone
            // only in the final cleanup branch of onDestroyView.
            EventBus.registerReceiver(33, model.messageCallback)
            EventBus.registerReceiver(34, model.messageCallback)
            EventBus.registerReceiver(35, model.messageCallback)

            NetworkInstancesObservable.instanceCache.put(networkName, model)
        }
        networkAdapterViewModel = model

        // Order matters: buildSections creates the adapters and bindModel silently skips any
        // adapter that is still null, so binding first would leave every placement list empty.
        buildSections(view)
        bindModel(networkAdapterViewModel)

        var odt = networkAdapterViewModel.odt
        if (odt != null) {
            bindTestMode(odt)
        }

        // java.util.Observable ignores an observer that is already registered, so the extra add in
        // onResume does not cause double callbacks.
        networkAdapterViewModel.addObserver(modelObserver)

        odt = networkAdapterViewModel.odt
        if (odt != null) {
            odt.addObserver(testModeObserver)
        }

        listView?.setAdapter(concatAdapter)

        // Log screen show event and dispatch
        val fairBid = FairBidInternal.INSTANCE
        // The screen-shown analytics event is sent only when the status lookup succeeds; it
        // carries the adapter's canonical name as network info.
        val status = fairBid.getAdapterStatusRepository().forName(networkName)
        if (status != null) {
            val analytics = fairBid.getAnalyticsReporter() as MediationEventReporter
            val adapterName = status.network.canonicalName

            val event = analytics.eventFactory.createEvent(AnalyticsEventType.TEST_SUITE_NETWORK_SCREEN_SHOWN)
            event.networkInfo = NetworkNameDataProvider(adapterName)

            SenderUtils.dispatch(analytics.eventSender, event, "event", event, false)
        }
    }

    /**
     * Re-binds the test-mode row on every resume so a change made while the fragment was paused is
     * shown even if no notification reached it.
     */
    override fun onResume() {
        super.onResume()

        var odt = networkAdapterViewModel.odt
        if (odt != null) {
            odt.addObserver(testModeObserver)
        }
        odt = networkAdapterViewModel.odt
        if (odt != null) {
            bindTestMode(odt)
        }
    }

    /**
     * A single stored instance, so the add and delete calls in onResume, onViewCreated and
     * onDestroyView all refer to the same observer.
     */
    private val testModeObserver = Observer { observable, _ -> onTestModeChanged(observable) }

    /**
     * The same callback object is registered in onStart and unregistered in onStop; a fresh lambda
     * there would leave the original registered.
     */
    private val eventCallback = Handler.Callback { message -> handleEventMessage(message) }

    override fun onStart() {
        super.onStart()

        // Toast events 9 to 11 are received only between onStart and onStop, so they are not shown
        // while the fragment is stopped.
        EventBus.registerReceiver(9, eventCallback)
        EventBus.registerReceiver(10, eventCallback)
        EventBus.registerReceiver(11, eventCallback)
    }

    override fun onStop() {
        EventBus.unregisterReceiver(9, eventCallback)
        EventBus.unregisterReceiver(10, eventCallback)
        EventBus.unregisterReceiver(11, eventCallback)

        super.onStop()
    }

    /**
     * Observers are always detached here; the heavier cleanup below runs only when the fragment is
     * being removed or its activity is finishing, so a view recreated from the back stack still
     * finds the cached model.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val observer = modelObserver
        networkAdapterViewModel.deleteObserver(observer)
        val odt = networkAdapterViewModel.odt
        if (odt != null) {
            odt.deleteObserver(testModeObserver)
        }
        if (isRemoving || getActivity().isFinishing) {
            val placements = placementsAdapter
            if (placements != null) {
                // requesterCache is reset in bindModel, so only binders created for the current item
                // list are visited; each banner is destroyed and its flags cleared, and
                // notifyObservers lets listeners see the reset state.
                for (value in placements.requesterCache.values) {
                    if (value is BannerPlacementViewBinder) {
                        val bp = value.viewModel as BannerPlacement
                        val wrapperReference = bp.bannerWrapper
                        if (wrapperReference != null) {
                            wrapperReference.destroyBanner(true)
                        }
                        bp.bannerWrapper = null
                        bp.isReady = false
                        bp.isActive = false
                        bp.notifyObservers()
                    }
                }
            }
            val placementListAdapter2 = placementsAdapter
            if (placementListAdapter2 != null) {
                placementListAdapter2.resetNativeAds()
            }

            val bidding = biddingAdapter
            if (bidding != null) {
                for (value in bidding.requesterCache.values + customAdapter?.requesterCache?.values.orEmpty()) {
                    if (value is BannerPlacementViewBinder) {
                        val bp = value.viewModel as BannerPlacement
                        val wrapperReference = bp.bannerWrapper
                        if (wrapperReference != null) {
                            wrapperReference.destroyBanner(true)
                        }
                        bp.bannerWrapper = null
                        bp.isReady = false
                        bp.isActive = false
                        bp.notifyObservers()
                    }
                }
            }
            val previousAdapters = biddingAdapter
            if (previousAdapters != null) {
                previousAdapters.resetNativeAds()
            }

            val mediationAdapters = customAdapter
            if (mediationAdapters != null) {
                mediationAdapters.resetNativeAds()
            }

            val networkInstance = networkAdapterViewModel
            // Dropping the model from the cache makes the next opening of this network's screen
            // build a new model, controller and notifier.
            NetworkInstancesObservable.instanceCache.remove(networkInstance.networkName)

            EventBus.unregisterReceiver(33, networkInstance.messageCallback)
            EventBus.unregisterReceiver(34, networkInstance.messageCallback)
            EventBus.unregisterReceiver(35, networkInstance.messageCallback)
            val networkInstanceOdt = networkInstance.odt
            if (networkInstanceOdt != null) {
                // Message id 8 is the id applyTestMode posts test-mode info under, so after this
                // the notifier no longer receives those updates.
                EventBus.unregisterReceiver(8, networkInstanceOdt.messageCallback)
            }

            val controller = networkInstance.repository
            // Detaches the controller's placements listener from the shared placements handler so
            // it stops receiving placement updates after the model is discarded.
            if (FairBidInternal.dependencies.getContextReference().applicationContext != null) {
                (FairBidInternal.dependencies.placementsHandlerLazy.value as PlacementsHandler)
                        .removePlacementsListener(controller.placementsListener)
            }
        }
    }

    /**
     * A null observable or one of another type is ignored; otherwise the whole list is rebound
     * from the model's current instances.
     */
    private fun onModelChanged(observable: Observable?) {
        val model = observable as NetworkInstancesObservable?
        if (model != null) {
            bindModel(model)
        }
    }

    private fun onTestModeChanged(observable: Observable?) {
        val odt = observable as OdtChangeNotifier?
        if (odt != null) {
            bindTestMode(odt)
        }
    }

    /**
     * Each adapter gets its model list and a fresh requesterCache map, so binders for the previous
     * items are dropped and not revisited by onDestroyView.
     */
    private fun bindModel(model: NetworkInstancesObservable) {
        var adapter = placementsAdapter
        if (adapter != null) {
            adapter.placements = model.firstInstances
            adapter.requesterCache = LinkedHashMap()
            adapter.notifyDataSetChanged()
        }

        adapter = biddingAdapter
        if (adapter != null) {
            adapter.placements = model.secondInstances
            adapter.requesterCache = LinkedHashMap()
            adapter.notifyDataSetChanged()
        }

        adapter = customAdapter
        if (adapter != null) {
            adapter.placements = model.thirdInstances
            adapter.requesterCache = LinkedHashMap()
            adapter.notifyDataSetChanged()
        }

        // Section order is fixed: status header, test mode, custom instances, network instances,
        // programmatic instances.
        val sections = ArrayList<ListViewHeaderFooterAdapter>()
        val header = headerSection
        if (header != null) {
            sections.add(header)
        }
        val testMode = testModeSection
        if (testMode != null) {
            sections.add(testMode)
        }
        val custom = customAdapter
        // A section is left out when its adapter exists but has no items; for example, a model
        // with no third instances hides the custom section entirely.
        if (custom == null || custom.placements.size != 0) {
            val section = customSection
            if (section != null) {
                sections.add(section)
            }
        }
        val placements = placementsAdapter
        if (placements == null || placements.placements.size != 0) {
            val section = placementsSection
            if (section != null) {
                sections.add(section)
            }
        }
        val bidding = biddingAdapter
        if (bidding == null || bidding.placements.size != 0) {
            val section = biddingSection
            if (section != null) {
                sections.add(section)
            }
        }

        // A new ConcatAdapter is built on every bind and set on the list view, replacing the
        // temporary header-only one from buildSections.
        val concat = ConcatAdapter()
        concatAdapter = concat
        concat.setSections(sections)

        listView?.setAdapter(concatAdapter)
    }

    /**
     * The pair's second value marks the row as not usable: it is true when test mode is locked or
     * unavailable, so available and unlocked gives false. A null status text shows as "Unknown".
     */
    private fun bindTestMode(model: OdtChangeNotifier) {
        val adapter = testModeAdapter
        if (adapter != null) {
            var str = model.testModeStatus
            if (str == null) {
                str = "Unknown"
            }
            adapter.testModeState = Pair(
                    str,
                    model.isTestModeLocked || !model.isTestModeAvailable)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Must run after listView is assigned, because createHeaderItem builds each FixedViewInfo from
     * the list view.
     */
    private fun buildSections(view: View) {
        val inflater = LayoutInflater.from(view.context)

        val headerItems = ArrayList<ListView.FixedViewInfo?>()
        val key = "Status"
        val layoutRes = R.layout.fb_row_section_header
        val text = getString(R.string.fb_ts_network_integration_status_header)
        headerItems.add(createHeaderItem(inflater, key, layoutRes, text))

        // The argument was already checked in onViewCreated, so it is present here.
        val networkName = getArguments()!!.getString("NETWORK_NAME")

        val networkStatus = if (networkName != null) {
            FairBidInternal.INSTANCE.getAdapterStatusRepository().forName(networkName)
        } else {
            null
        }

        val titleLabel = view.findViewById<View>(R.id.TestSuite_Network_TitleLabel) as TextView
        var text2: String? = null
        if (networkStatus != null) {
            text2 = networkStatus.networkName
        }
        titleLabel.setText(text2)

        // Only failure rows clear allOk; warning rows, such as missing permissions or a dependency
        // version mismatch, leave the placement lists enabled.
        val infos = buildStatusInfos(networkStatus)
        var allOk = true
        val iterator = infos.iterator()
        while (true) {
            if (!iterator.hasNext()) {
                break
            }
            val session = iterator.next()
            if (session.state == AdStateType.failure) {
                allOk = false
                break
            }
        }

        // refreshStatuses later swaps the status list inside this adapter instead of creating a
        // new one.
        statusInfoAdapter = StatusInfoAdapter(inflater, infos)
        headerSection = ListViewHeaderFooterAdapter(headerItems, statusInfoAdapter)

        // The test-mode section exists only for networks that support test mode; its adapter is
        // null when the model has no notifier, and tapping the row calls applyTestMode.
        if (networkStatus != null && networkStatus.supportsTestMode) {
            val odt = networkAdapterViewModel.odt
            testModeAdapter = if (odt != null) TestModeAdapter(inflater,
                    { applyTestMode(odt) },
                    odt.isTestModeAvailable) else null

            val testHeaderItems = ArrayList<ListView.FixedViewInfo?>()
            val testKey = "Test Mode"
            val testLayoutRes = R.layout.fb_row_section_header
            val testText = getString(R.string.fb_ts_network_test_mode_header)
            testHeaderItems.add(createHeaderItem(inflater, testKey, testLayoutRes, testText))

            testModeSection = ListViewHeaderFooterAdapter(testHeaderItems, testModeAdapter)
        }

        val placements = PlacementListAdapter2(inflater)
        placementsAdapter = placements
        // Placement rows can be used only when no status check failed.
        placements.showActions = allOk
        placements.notifyDataSetChanged()

        if (networkStatus != null) {
            val fragmentInflater = LayoutInflater.from(getActivity())
            val mediationKey = "Network Instances"
            val mediationLayoutRes = R.layout.fb_row_section_header
            val mediationText = getString(networkStatus.nameResId)
            val mediationText2 =
                    getString(R.string.fb_ts_network_mediation_placements_header, mediationText)

            val mediationItems = ArrayList<ListView.FixedViewInfo?>()
            mediationItems.add(createHeaderItem(fragmentInflater, mediationKey, mediationLayoutRes, mediationText2))

            placementsSection = ListViewHeaderFooterAdapter(mediationItems, placementsAdapter)
        }

        val bidding = PlacementListAdapter2(inflater)
        biddingAdapter = bidding
        // Programmatic rows additionally require network support; with a null status they stay
        // disabled.
        bidding.showActions = allOk
                && networkStatus != null
                && networkStatus.supportsProgrammatic
        bidding.notifyDataSetChanged()

        if (networkStatus != null) {
            val fragmentInflater = LayoutInflater.from(getActivity())
            val biddingKey = "Programmatic Network Instances"
            val biddingLayoutRes = R.layout.fb_row_section_header
            val biddingText = getString(networkStatus.nameResId)
            val biddingText2 =
                    getString(R.string.fb_ts_network_bidding_placements_header, biddingText)

            val biddingHeaders = ArrayList<ListView.FixedViewInfo?>()
            biddingHeaders.add(createHeaderItem(fragmentInflater, biddingKey, biddingLayoutRes, biddingText2))

            val biddingFooters = ArrayList<ListView.FixedViewInfo?>()
            // When programmatic is unsupported, a footer explaining this is added under the
            // programmatic header.
            if (!networkStatus.supportsProgrammatic) {
                val footerKey = "Bidding is not supported yet on this version of FairBid"
                val footerLayoutRes = R.layout.fb_row_section_footer
                val footerText = getString(R.string.fb_ts_network_biding_not_supported)

                biddingFooters.add(createHeaderItem(fragmentInflater, footerKey, footerLayoutRes, footerText))
            }

            biddingSection = ListViewHeaderFooterAdapter(biddingHeaders, biddingFooters, biddingAdapter)
        }

        val custom = PlacementListAdapter2(inflater)
        customAdapter = custom
        if (networkStatus != null) {
            // Custom-integration rows need allOk and a non-null initializationSource; with a null
            // status the adapter keeps its default enabled value.
            val customEnabled = allOk && networkStatus.initializationSource != null
            custom.showActions = customEnabled
            custom.notifyDataSetChanged()
        }

        if (networkStatus != null) {
            val fragmentInflater = LayoutInflater.from(getActivity())
            val customKey = "Custom Integration Instances"
            val customLayoutRes = R.layout.fb_row_section_header
            val customText = getString(networkStatus.nameResId)
            val customText2 =
                    getString(R.string.fb_ts_network_non_traditional_placements_header, customText)

            val customHeaders = ArrayList<ListView.FixedViewInfo?>()
            customHeaders.add(createHeaderItem(fragmentInflater, customKey, customLayoutRes, customText2))

            customSection = ListViewHeaderFooterAdapter(customHeaders, customAdapter)
        }

        // Refresh the statuses once the adapter has finished starting
        if (networkStatus != null && allOk && !networkStatus.initializationFuture.isDone) {
            networkStatus.initializationFuture.addListener({ _, _ ->
                refreshStatuses(networkStatus)
            }, FairBidInternal.INSTANCE.getExecutor())
        }

        // A header-only list set here is replaced by bindModel, which onViewCreated calls right
        // after this method.
        val concat = ConcatAdapter()
        concatAdapter = concat
        concat.setSections(listOf(headerSection!!))
    }

    /**
     * Rebuilds the status rows and reapplies the same enabled rules as buildSections; for example,
     * a start that ended in failure turns allOk false and disables all three placement lists.
     */
    private fun refreshStatuses(status: NetworkAdapterStatus) {
        val infos = buildStatusInfos(status)
        val adapter = statusInfoAdapter
        adapter.statusInfos = infos

        adapter.notifyDataSetChanged()

        var allOk = true
        val iterator = infos.iterator()
        while (true) {
            if (!iterator.hasNext()) {
                break
            }
            val session = iterator.next()
            if (session.state == AdStateType.failure) {
                allOk = false
                break
            }
        }

        val placements = placementsAdapter
        if (placements != null) {
            placements.showActions = allOk
            placements.notifyDataSetChanged()
        }

        val bidding = biddingAdapter
        if (bidding != null) {
            bidding.showActions = if (allOk) status.supportsProgrammatic else false
            bidding.notifyDataSetChanged()
        }

        val custom = customAdapter
        if (custom != null) {
            custom.showActions = if (allOk)
                status.initializationSource != null
            else
                false
            custom.notifyDataSetChanged()
        }
    }

    /**
     * The text argument becomes the row's data and displayText is what the inflated TextView
     * shows; the row is not selectable. The layout is inflated against the list view without
     * attaching it, so it gets the list's layout parameters.
     */
    private fun createHeaderItem(
            inflater: LayoutInflater,
            text: String,
            layoutResource: Int,
            displayText: String): ListView.FixedViewInfo? {
        var info: ListView.FixedViewInfo? = null
        val lv = listView
        if (lv != null) {
            info = lv.FixedViewInfo()
        }
        if (info != null) {
            info.data = text
        }
        if (info != null) {
            info.isSelectable = false
        }
        if (info != null) {
            info.view = inflater.inflate(layoutResource, listView, false)
        }

        val view = if (info != null) info.view else null
        (view as TextView).setText(displayText)

        return info
    }

    /**
     * Produces up to six rows in a fixed order: configuration, SDK, credentials, activities,
     * permissions and adapter start. Credentials and start are skipped when initializationSource
     * is SDK_STARTED_EXTERNALLY, and a null status gives an empty list, which counts as allOk.
     */
    private fun buildStatusInfos(status: NetworkAdapterStatus?): ArrayList<AdSessionState> {
        val infos = ArrayList<AdSessionState>(6)
        if (status != null) {
            if (status.isSupportedNetwork) {
                infos.add(AdSessionState(AdFormatType.configuration,
                        R.string.fb_ts_network_configuration_ok, R.drawable.fb_ic_configured_success, AdStateType.ok))
            } else {
                val missingGoogleConfiguration = status.warnAboutMultipleAdapters
                // The failure row carries detail text here, using one message when status.network
                // is Network.ADMOB and the other message otherwise.
                if (missingGoogleConfiguration) {
                    val msgId: Int
                    if (status.network == Network.ADMOB) {
                        msgId = R.string.fb_ts_mediation_network_status_only_admob_missing_configuration
                    } else {
                        msgId = R.string.fb_ts_mediation_network_status_only_gam_missing_configuration
                    }
                    infos.add(AdSessionState(AdFormatType.configuration,
                            R.string.fb_ts_network_configuration_failed, R.drawable.fb_ic_configured_failure,
                            AdStateType.failure, true, getString(msgId)))
                } else {
                    infos.add(AdSessionState(AdFormatType.configuration,
                            R.string.fb_ts_network_configuration_failed, R.drawable.fb_ic_configured_failure,
                            AdStateType.failure))
                }
            }

            if (status.isEnabled) {
                val sdkVersion = status.marketingVersion.invoke()
                // Only TriState.TRUE marks the version as too low; any other value goes on to the
                // mismatch check. When the provider returns "?" the detail flag is false, so the
                // version text is not shown.
                if (status.integratedVersionBelowMinimumProvider.invoke() == TriState.TRUE) {
                    infos.add(AdSessionState(AdFormatType.sdk,
                            R.string.fb_ts_network_sdk_integrated, R.drawable.fb_ic_sdk_integrated_failure,
                            AdStateType.failure, "?" != sdkVersion,
                            resources.getString(R.string.fb_ts_mediation_network_status_below_minimum_version,
                                    sdkVersion, status.minimumSupportedVersion)))
                } else if (status.shouldUpdateSDKVersion) {
                    // A version mismatch is a warning, not a failure. With version "1.2",
                    // trimIndent removes the blank first and last lines and the shared indent,
                    // giving "1.2" and the mismatch text on the next line.
                    var details = resources.getString(R.string.fb_ts_network_dependencies_version_do_not_match)
                    if ("?" != sdkVersion) {
                        details = ("\n                " + sdkVersion + "\n                " + details
                                + "\n                ").trimIndent()
                    }
                    infos.add(AdSessionState(AdFormatType.sdk,
                            R.string.fb_ts_network_sdk_integrated, R.drawable.fb_ic_sdk_integrated_success,
                            AdStateType.warning, true, details))
                } else {
                    infos.add(AdSessionState(AdFormatType.sdk,
                            R.string.fb_ts_network_sdk_integrated, R.drawable.fb_ic_sdk_integrated_success,
                            AdStateType.ok, "?" != sdkVersion, sdkVersion))
                }
            } else {
                val reason = status.disabledReason
                if (reason != null) {
                    // The privacy reason gives the privacy heading and privacy detail, the OS
                    // reason gives the not-integrated heading with the OS-requirement detail, and
                    // any other reason shows reason not specified.
                    val msg1Id = when (reason) {
                        AdapterDisabledReason.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED -> R.string.fb_ts_mediation_network_status_no_privacy_compliance
                        else -> R.string.fb_ts_network_sdk_not_integrated
                    }
                    val msg2Id = when (reason) {
                        AdapterDisabledReason.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED -> R.string.fb_ts_mediation_network_status_privacy_standards_could_not_be_satisfied
                        AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET -> R.string.fb_ts_mediation_network_status_minimum_os_requirements_not_met
                        else -> R.string.fb_ts_mediation_network_status_reason_not_specified
                    }
                    infos.add(AdSessionState(AdFormatType.sdk, msg1Id,
                            R.drawable.fb_ic_sdk_integrated_failure, AdStateType.failure, true, getString(msg2Id)))
                } else {
                    infos.add(AdSessionState(AdFormatType.sdk,
                            R.string.fb_ts_network_sdk_not_integrated, R.drawable.fb_ic_sdk_integrated_failure,
                            AdStateType.failure))
                }
            }

            if (status.initializationSource != InitializationSource.SDK_STARTED_EXTERNALLY) {
                if (status.hasCredentials) {
                    val builder = StringBuilder()
                    // Credentials are joined with a comma and a newline, so ["a", "b"] becomes
                    // "a,\nb"; an empty join turns off the row's detail flag.
                    for (cred in status.credentialsInfo) {
                        if (builder.length > 0) {
                            builder.append(",\n")
                        }
                        builder.append(cred)
                    }
                    infos.add(AdSessionState(AdFormatType.credentials,
                            R.string.fb_ts_network_credentials_found, R.drawable.fb_ic_credentials_success,
                            AdStateType.ok, builder.length > 0, builder.toString()))
                } else {
                    infos.add(AdSessionState(AdFormatType.credentials,
                            R.string.fb_ts_network_credentials_not_found, R.drawable.fb_ic_credentials_failure,
                            AdStateType.failure))
                }
            }

            if (status.missingActivities.isEmpty()) {
                infos.add(AdSessionState(AdFormatType.activities,
                        R.string.fb_ts_network_all_activities_present, R.drawable.fb_ic_activities_success,
                        AdStateType.ok))
            } else {
                infos.add(AdSessionState(AdFormatType.activities,
                        R.string.fb_ts_network_missing_activities, R.drawable.fb_ic_activities_failure,
                        AdStateType.failure))
            }

            // Missing permissions produce a warning, so they never disable placements on their
            // own.
            if (!status.hasMissingPermissions()) {
                infos.add(AdSessionState(AdFormatType.permissions,
                        R.string.fb_ts_network_all_permissions_present, R.drawable.fb_ic_permissions_success,
                        AdStateType.ok))
            } else {
                infos.add(AdSessionState(AdFormatType.permissions,
                        R.string.fb_ts_network_missing_permissions, R.drawable.fb_ic_permissions_failure,
                        AdStateType.warning))
            }

            if (status.initializationSource != InitializationSource.SDK_STARTED_EXTERNALLY) {
                val future = status.initializationFuture
                // A start still in progress is shown as ok, so it does not clear allOk while
                // waiting.
                if (!future.isDone) {
                    infos.add(AdSessionState(AdFormatType.start,
                            R.string.fb_ts_network_adapter_not_started_yet, R.drawable.fb_ic_network_started,
                            AdStateType.ok))
                } else {
                    try {
                        // The future is already done here, so get does not block; it throws if the
                        // start ended with an exception.
                        val success = future.get() as Boolean
                        if (success) {
                            infos.add(AdSessionState(AdFormatType.start,
                                    R.string.fb_ts_network_adapter_started, R.drawable.fb_ic_network_started,
                                    AdStateType.ok))
                        } else {
                            infos.add(AdSessionState(AdFormatType.start,
                                    R.string.fb_ts_network_adapter_failed_to_start,
                                    R.drawable.fb_ic_network_failed_to_start, AdStateType.failure))
                        }
                    } catch (e: Exception) {
                        // Prefers the reason message of an AdapterException cause over the
                        // wrapper's message, and falls back to an empty string when neither
                        // exists.
                        var msg = e.message
                        val cause = e.cause
                        if (cause is AdapterException) {
                            msg = cause.reason.description
                        }
                        if (msg == null) {
                            msg = ""
                        }
                        infos.add(AdSessionState(AdFormatType.start,
                                R.string.fb_ts_network_adapter_failed_to_start,
                                R.drawable.fb_ic_network_failed_to_start, AdStateType.failure, true, msg))
                    }
                }
            }
        }

        return infos
    }

    /**
     * Goes back one screen in the activity's fragment back stack.
     */
    fun onBackClicked(view: View) {
        val activity = getActivity()
        val fragmentManager = activity.fragmentManager
        fragmentManager.popBackStack()
    }

    /**
     * Finishes the whole host activity rather than just this fragment.
     */
    fun onCloseClicked(view: View) {
        val activity = getActivity()
        activity.finish()
    }

    /**
     * Does nothing unless test mode is available; the persisted flag is changed only for adapters
     * with test mode, and the new state is published only once the adapter is initialized.
     */
    internal fun applyTestMode(odt: OdtChangeNotifier) {
        if (odt.isTestModeAvailable) {
            val wrapper = odt.controller
            var testMode = wrapper.networkAdapter.hasTestMode
            if (testMode) {
                val adapter = wrapper.networkAdapter
                val testModePref = wrapper.testModeInfo
                // Flips the stored state: when the cached info's second value is true test mode is
                // turned off, and when the info is null or its second value is false it is turned
                // on.
                val enabled = !(testModePref != null && testModePref.second == true)
                adapter.setTestModePersistently(enabled)
            }

            testMode = wrapper.networkAdapter.hasTestMode
            if (testMode && wrapper.networkAdapter.isInitialized) {
                // The cached info is refreshed before posting, and the same info goes out as
                // message 8 on the main-thread bus for the notifier's callback.
                wrapper.testModeInfo = wrapper.networkAdapter.getTestModeInfo()
                val mainHandler = EventBus.eventBusMainThread
                val msg = mainHandler.obtainMessage(8)
                msg.obj = wrapper.networkAdapter.getTestModeInfo()
                mainHandler.sendMessage(msg)
            }
        }
    }

    /**
     * Returns true for ids 9, 10 and 11 and false for any other id, so those messages are reported
     * as not handled.
     */
    private fun handleEventMessage(msg: Message): Boolean {
        val result = true
        when (msg.what) {
            9 -> {
                // Message 9 carries a pair of a name and a FetchFailure, shown as "name : failure
                // message" on an error-styled toast.
                val pair = msg.obj as Pair<String, FetchFailure>
                val failure = pair.second

                val activity = getActivity()
                val displayText = pair.first + " : " + failure.message
                // Duration 1 is Toast.LENGTH_LONG; the inflated custom view replaces the toast's
                // default look.
                val toast = Toast.makeText(activity, displayText, 1)

                val inflater = LayoutInflater.from(activity)
                val layoutKey = displayText
                val layoutRes = R.layout.fb_error_toast
                val toastView = inflater.inflate(layoutRes, null)
                val textView = toastView.findViewById<TextView>(android.R.id.message)
                textView.setText(layoutKey)

                toast.setView(toastView)
                toast.show()
                return result
            }
            10 -> {
                val activity2 = getActivity()
                // Message 10 carries any object, whose string form is shown followed by ": No ad
                // available" on a plain message toast.
                val message = "${msg.obj}: No ad available"
                val msgToast = Toast.makeText(activity2, message, 1)

                val inflater2 = LayoutInflater.from(activity2)
                val layoutRes2 = R.layout.fb_message_toast
                val msgView = inflater2.inflate(layoutRes2, null)
                val msgText = msgView.findViewById<TextView>(android.R.id.message)
                msgText.setText(message)

                msgToast.setView(msgView)
                msgToast.show()
                return result
            }
            11 -> {
                // Message 11 carries a pair of two strings, shown as "first : second" on the error
                // toast layout.
                val instanceInfo = msg.obj as Pair<String, String>
                val activity3 = getActivity()
                val text = instanceInfo.first + " : " + instanceInfo.second
                val errorToast = Toast.makeText(activity3, text, 1)

                val inflater3 = LayoutInflater.from(activity3)
                val instanceName = text
                val instanceLayout = R.layout.fb_error_toast
                val instanceView = inflater3.inflate(instanceLayout, null)
                val instanceTextView = instanceView.findViewById<TextView>(android.R.id.message)
                instanceTextView.setText(instanceName)

                errorToast.setView(instanceView)
                errorToast.show()
                return result
            }
            else -> return false
        }
    }

    /**
     * Backs the lazy modelObserver property, so a single observer instance is created per
     * fragment.
     */
    fun createModelObserver(): Observer {
        return Observer { observable, _ -> onModelChanged(observable) }
    }
}
