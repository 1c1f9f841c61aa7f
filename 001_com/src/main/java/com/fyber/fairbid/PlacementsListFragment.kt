/*
 * Test-suite screen that lists the app's placements, sorted by PlacementComparator, with a search
 * box that filters the list. Selecting a placement pushes a new screen onto the back stack: its
 * details directly when it has exactly one ad unit, otherwise an ad-unit list. Filtering runs on a
 * dedicated background HandlerThread, and results return on the main looper through
 * OnListFilteredAdapter. Building the view sends a TEST_SUITE_PLACEMENTS_SCREEN_SHOWN analytics
 * event.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.sdk.R

class PlacementsListFragment : Fragment(), FunctionDelegateListener {
    /**
     * Assigned in setupViews, which must run before anything reads it.
     */
    private lateinit var adapter: PlacementsListAdapter

    private var backgroundHandlerThread: HandlerThread? = null

    /**
     * Shows the placements a search left; it runs on the main thread.
     */
    override fun onListFiltered(result: List<TestSuitePlacement>) {
        adapter.placements = result
        adapter.notifyDataSetChanged()
    }

    private val onCloseClicked: (View) -> Unit = {
        activity.finish()
    }

    /**
     * Pops the back stack to return to the previous test-suite screen.
     */
    private val onBackClicked: (View) -> Unit = {
        fragmentManager.popBackStack()
    }

    /**
     * The cast holds for placement rows. The only other row, the footer, is not selectable.
     */
    private val onPlacementSelected: (AdapterView<*>, View, Int, Long) -> Unit =
        { parent, _, position, _ ->
            val testSuitePlacement = parent.getItemAtPosition(position) as TestSuitePlacement

            val fragment: Fragment = if (testSuitePlacement.adUnits.size == 1) {
                AdUnitFactory.createAdUnit(testSuitePlacement, null)
            } else {
                TestSuiteAdUnitsFragment().apply {
                    arguments = Bundle().apply {
                        // Only the placement name is passed on to the ad-units screen.
                        putString("PLACEMENT_NAME", testSuitePlacement.name)
                    }
                }
            }

            fragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_frame,
                    fragment,
                    "PlacementDetailsFragment"
                )
                .addToBackStack(null)
                .commit()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fb_fragment_placements_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindClickListeners(view)
        view.findViewById<TextView>(R.id.placements_header_3)
            .setText(R.string.fb_ts_placements_header_3)
        setupViews(view)
        ViewUtils.stylePlacementsView(view, false)
    }

    override fun onDestroyView() {
        backgroundHandlerThread?.quit()
        backgroundHandlerThread = null
        super.onDestroyView()
    }

    fun bindClickListeners(view: View) {
        view.findViewById<View>(R.id.TestSuite_CloseImageButton)
            .setOnClickListener(onCloseClicked)
        view.findViewById<View>(R.id.back).setOnClickListener(onBackClicked)
    }

    fun setupViews(view: View) {
        val layoutInflater = LayoutInflater.from(view.context)
        val placementsListView = view.findViewById<ListView>(R.id.placements_list)
        // Sorted once here, and both the search watcher and the list adapter start from this same
        // sorted list.
        val placements =
            PlacementsRepository.instance.placementList.sortedWith(TestSuitePlacementComparator())
        val searchEditText = view.findViewById<EditText>(R.id.placement_name_search)

        // The thread is started before its looper is read, because the background Handler needs a
        // looper that already exists.
        backgroundHandlerThread?.quit()
        HandlerThread("backgroundHandlerThread").apply {
            start()
            backgroundHandlerThread = this
        }.let {
            val searchTextWatcher = SearchTextWatcher(
                editText = searchEditText,
                filteringExecutor = SourceListConfig(

                    backgroundHandler = Handler(it.looper),
                    mainThreadHandler = Handler(Looper.getMainLooper()),
                    sourceList = placements,
                ),

                callback = OnListFilteredAdapter(this)
            )
            searchEditText.addTextChangedListener(searchTextWatcher)
        }

        // Passed as the footer list of HeaderViewListAdapter, which adds one text row after the
        // placements. The header list is empty.
        val ui_addHeaderView: Set<ListView.FixedViewInfo> = setOf(
            placementsListView.FixedViewInfo().apply {
                this.view = (layoutInflater.inflate(
                    R.layout.fb_row_section_footer,
                    placementsListView,
                    false
                ) as TextView).apply { setText(R.string.fb_ts_placement_list_footer) }
                // Keeps taps on the footer from reaching onPlacementSelected and its
                // TestSuitePlacement cast.
                isSelectable = false
            }
        )

        adapter = PlacementsListAdapter(layoutInflater, placements)

        placementsListView.adapter =
            HeaderViewListAdapter(ArrayList(), ArrayList(ui_addHeaderView), adapter)
        placementsListView.setOnItemClickListener(onPlacementSelected)

        // The cast requires the internal reporter to be an AnalyticsReporter, which exposes the
        // event factory and the blocking sender used below.
        val analyticsReporter = FairBidInternal.analyticsReporter() as AnalyticsReporter
        val event = analyticsReporter.eventFactory.create(AnalyticsEventType.TEST_SUITE_PLACEMENTS_SCREEN_SHOWN)
        EventSenderHelper.sendEvent(analyticsReporter.blockingEventSender, event, "event", event, false)
    }

}
