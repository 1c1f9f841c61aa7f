/*
 * Lists the ad units of one test-suite placement, picked by the PLACEMENT_NAME argument. It reuses
 * the placements list layout with different headers and hides the search field. When the view is
 * created, it looks the placement up, falls back to a dummy placement if the lookup fails, and
 * fills a PlacementListAdapter. Tapping a row opens PlacementDetailsFragment for that unit, and
 * onResume leaves the screen when the placement no longer exists.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class TestSuiteAdUnitsFragment : Fragment() {
    companion object {
        /**
         * Fallback used when the lookup by name returns null. It keeps testSuitePlacement and the
         * ad unit list initialised, and shows one "Dummy AdUnit" row.
         */
        private val dummyPlacement = TestSuitePlacement(
                "Dummy placement",
                -1,
                Constants.AdType.UNKNOWN, listOf(TestSuiteAdUnit(-1, "Dummy AdUnit", listOf(), listOf(), listOf())),
                false)

    }

    private val placementRepository: PlacementsRepository = PlacementsRepository.instance
    lateinit var testSuitePlacement: TestSuitePlacement
    lateinit var testSuiteAdUnits: List<TestSuiteAdUnit>
    lateinit var adUnitsListAdapter: PlacementListAdapter

    /**
     * Built once, so registration and unregistration on the EventBus use the same callback
     * instance.
     */
    private val eventCallback: Handler.Callback

    init {
        eventCallback = Handler.Callback { message -> onEventMessage(message) }
    }

    /**
     * Every message delivered here is reported as handled, and no other action is taken.
     */
    private fun onEventMessage(message: Message): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and removed in onDestroyView, in both places with the same callback.
        EventBus.registerReceiver(6, eventCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fb_fragment_placements_list, container, false)
    }


    override fun onResume() {
        super.onResume()

        // A placement that can no longer be found by name closes this screen by popping the back
        // stack. This also runs when returning from the details screen.
        val placementName = arguments.getString("PLACEMENT_NAME")

        if (placementRepository.getPlacementByName(placementName) == null) {
            activity.fragmentManager.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.unregisterReceiver(6, eventCallback)
    }


    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val placementName = arguments.getString("PLACEMENT_NAME")
        // The lateinit fields are set here, before any code that reads them runs.
        testSuitePlacement = placementRepository.getPlacementByName(placementName)
                ?: dummyPlacement
        testSuiteAdUnits = testSuitePlacement.adUnits

        setupClickListeners(view)

        val header = view.findViewById(R.id.placements_header) as TextView
        header.setText(R.string.fb_ts_variants)
        val header2 = view.findViewById(R.id.placements_header_2) as TextView
        header2.setText(R.string.fb_ts_variants_header_2)
        val header3 = view.findViewById(R.id.placements_header_3) as TextView
        header3.setText(R.string.fb_ts_variants_header_3)

        // The shared layout has a search box that only the placements list uses.
        view.findViewById<View>(R.id.placement_name_search).setVisibility(View.GONE)

        // Must run before the next line, because it creates adUnitsListAdapter. Reading the
        // lateinit adapter earlier would throw.
        setupAdUnitsList(view)
        adUnitsListAdapter.testSuiteAdUnits = testSuiteAdUnits
        adUnitsListAdapter.notifyDataSetChanged()
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener { onCloseClicked(it) }
        view.findViewById<View>(R.id.back).setOnClickListener { onBackClicked(it) }
    }

    /**
     * Closes the whole test-suite activity, while back pops only this fragment.
     */
    private fun onCloseClicked(v: View) {
        activity.finish()
    }

    private fun onBackClicked(v: View) {
        fragmentManager.popBackStack()
    }


    private fun setupAdUnitsList(view: View) {
        val inflater = LayoutInflater.from(view.context)
        // The adapter is given the placement's ad type, so it can display the rows for that type.
        adUnitsListAdapter = PlacementListAdapter(inflater, testSuitePlacement.adType)
        val adUnitsListView = view.findViewById(R.id.placements_list) as ListView
        adUnitsListView.adapter = adUnitsListAdapter

        adUnitsListView.onItemClickListener = 
                AdapterView.OnItemClickListener { parent, view, clickedIndex, rowId ->
                    onAdUnitClicked(parent, view, clickedIndex, rowId)
                }
    }

    private fun onAdUnitClicked(
            parent: AdapterView<*>, view: View?, clickedIndex: Int, rowId: Long
    ) {
        // Relies on the adapter returning TestSuiteAdUnit items; any other item type would fail
        // the cast.
        val clickedAdUnit = parent.getItemAtPosition(clickedIndex) as TestSuiteAdUnit
        val adUnitFragment: Fragment =
                AdUnitFactory.createAdUnit(testSuitePlacement, clickedAdUnit)

        // The fragment is replaced with a back-stack entry, so Back returns to this list. Its view
        // is then rebuilt through onViewCreated.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_frame, adUnitFragment).addToBackStack(null)
                .commit()
    }
}
