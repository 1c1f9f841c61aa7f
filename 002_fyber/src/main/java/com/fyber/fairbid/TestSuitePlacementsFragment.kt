/*
 * Shows the ad units of one placement in the test suite and opens a detail fragment when one is
 * tapped. The placement name comes from the PLACEMENT_NAME argument and is looked up in
 * PlacementsManager. onViewCreated loads the placement, wires the buttons and titles, hides the
 * search bar, attaches AdUnitsListAdapter to the list and then hands it the ad units. A
 * Handler.Callback is registered on EventBus under 6 in onCreate and unregistered in
 * onDestroyView; it consumes each message without acting on it.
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

/**
 * android.app.Fragment and its arguments, activity and fragmentManager accessors are deprecated
 * platform APIs, hence the suppression.
 */
@Suppress("DEPRECATION")
internal class TestSuitePlacementsFragment : Fragment() {

    private val repository = PlacementsManager.getInstance()

    private lateinit var testSuitePlacement: AdInfo
    private lateinit var testSuiteAdUnits: List<TestSuiteAdUnit>
    private lateinit var adUnitsListAdapter: AdUnitsListAdapter

    internal companion object {

        /**
         * Fallback used when the named placement can't be found. It holds one placeholder ad unit
         * and the UNKNOWN ad type, which shows the warning icon in the list.
         */
        private val dummyPlacement = AdInfo(
            "Dummy placement",
            -1,
            Constants.AdType.UNKNOWN,
            listOf(
                TestSuiteAdUnit(
                    -1,
                    "Dummy AdUnit",
                    emptyList(),
                    emptyList(),
                    emptyList())
            ),
            false
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fb_fragment_placements_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        resubscribe()
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen after the placement has left the repository pops this
        // fragment. That includes a screen that was built from dummyPlacement.
        if (repository.findPlacement(arguments.getString("PLACEMENT_NAME")) == null) {
            activity.fragmentManager.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreate; the same messageCallback instance is passed
        // both times.
        EventBus.unregisterReceiver(6, messageCallback)
    }

    private fun resubscribe() = EventBus.registerReceiver(6, messageCallback)

    private fun onCloseClick(view: View) = activity.finish()

    private fun onBackClick(view: View) = fragmentManager.popBackStack()

    private fun onAdUnitClick(adapter: AdapterView<*>, v: View?, position: Int, id: Long) {
        // The clicked row's item is the TestSuiteAdUnit held by adUnitsListAdapter, looked up by
        // its position.
        val variant = adapter.getItemAtPosition(position) as TestSuiteAdUnit
        // Adding the replace to the back stack lets popBackStack, such as onBackClick in the next
        // screen, return to this list.
        fragmentManager.beginTransaction()
            .replace(
                R.id.fragment_frame,
                TestSuitePlacementFragment.Factory.createFragment(testSuitePlacement, variant)
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * Returning true marks each message as handled, so the Handler does no further processing of
     * it.
     */
    private fun handleMessage(message: Message) = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falling back to dummyPlacement keeps the lateinit fields set even for an unknown name;
        // onResume then pops the fragment if the lookup still fails.
        testSuitePlacement = repository.findPlacement(arguments.getString("PLACEMENT_NAME")) ?: dummyPlacement
        testSuiteAdUnits = testSuitePlacement.adUnits
        bindButtons(view)
        populatePlacementsViewTitles(view)
        setupSearchBar(view)
        // populateAdapter must run before sortList. sortList reads the lateinit adUnitsListAdapter
        // and would otherwise throw UninitializedPropertyAccessException.
        populateAdapter(view)
        sortList()
    }

    private fun sortList() {
        // Assigns the units in their current order and refreshes the ListView; the adapter shows
        // no rows until this runs.
        adUnitsListAdapter.adUnits = testSuiteAdUnits
        adUnitsListAdapter.notifyDataSetChanged()
    }

    private fun bindButtons(view: View) {
        view.findViewById<View>(R.id.TestSuite_CloseImageButton)
            .setOnClickListener { onCloseClick(it) }
        view.findViewById<View>(R.id.back)
            .setOnClickListener { onBackClick(it) }
    }

    private fun populatePlacementsViewTitles(view: View) {
        view.findViewById<TextView>(R.id.placements_header).setText(R.string.fb_ts_variants)
        view.findViewById<TextView>(R.id.placements_header_2).setText(R.string.fb_ts_variants_header_2)
        view.findViewById<TextView>(R.id.placements_header_3).setText(R.string.fb_ts_variants_header_3)
    }

    private fun setupSearchBar(view: View) {
        // The search field of the shared list layout isn't used for ad units.
        view.findViewById<View>(R.id.placement_name_search).visibility = View.GONE
    }

    private fun populateAdapter(view: View) {
        val inflater = LayoutInflater.from(view.context)
        adUnitsListAdapter =
            AdUnitsListAdapter(inflater, testSuitePlacement.adType)
        val placementsListView = view.findViewById<ListView>(R.id.placements_list)
        placementsListView.adapter = adUnitsListAdapter
        placementsListView.setOnItemClickListener { adapterView, v, position, id ->
            onAdUnitClick(
                adapterView,
                v,
                position,
                id
            )
        }
    }

    /**
     * Declared after the other fields but set during construction, before onCreate registers it.
     */
    private val messageCallback = Handler.Callback(::handleMessage)

    internal class AdUnitsListAdapter(
        inflater: LayoutInflater,
        private val adType: Constants.AdType
    ) : InflaterBaseAdapter(inflater) {

        // Reuses the placement row layout for ad units. bindView hides its type text and fills in
        // the name, the ID and the icon.
        override fun createView(inflater: LayoutInflater, i: Int, container: ViewGroup) =
            inflater.inflate(R.layout.fb_row_fyber_placement, container, false)

        override fun getItemAt(i: Int): Any = adUnits[i]

        override fun getCount() = adUnits.size

        override fun getItemId(i: Int) = i.toLong()

        override fun bindView(view: View, item: Any) {
            val adUnit = item as TestSuiteAdUnit
            view.findViewById<TextView>(R.id.text_placement_name).text = adUnit.name
            view.findViewById<TextView>(R.id.text_placement_id).text = "ID: ${adUnit.id}"
            view.findViewById<TextView>(R.id.text_placement_type).visibility = View.GONE
            // Ad types without a dedicated icon, such as the UNKNOWN type of dummyPlacement, show
            // the warning icon.
            val resId = when (adType) {
                Constants.AdType.INTERSTITIAL -> R.drawable.fb_ic_interstitial
                Constants.AdType.REWARDED -> R.drawable.fb_ic_rewarded
                Constants.AdType.BANNER -> R.drawable.fb_ic_banner
                else -> R.drawable.fb_ic_warning
            }
            view.findViewById<ImageView>(R.id.placement_type_icon).setImageResource(resId)
        }

        // Starts empty, so getCount is 0 until sortList assigns the units. Replacing the list
        // needs a notifyDataSetChanged call to show.
        var adUnits = listOf<TestSuiteAdUnit>()

    }
}
