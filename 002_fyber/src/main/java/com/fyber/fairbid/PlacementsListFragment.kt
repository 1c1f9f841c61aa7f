/*
 * Shows the test suite's placements as a searchable list and opens a details screen for the tapped
 * one. onViewCreated wires the header buttons and builds the list: placements are sorted once,
 * shown through PlacementsAdapter with a non-selectable footer, and filtered by a text watcher.
 * That watcher's searcher gets a background HandlerThread handler plus a main-thread handler, and
 * its results reach onListFiltered, which swaps the adapter's list in place. onDestroyView quits
 * the background thread.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.SdkComponents
import com.fyber.fairbid.sdk.R
import java.util.Locale

internal class PlacementsListFragment : Fragment(), ItemsListener {

    /**
     * placements is a var so the filter callback can replace it; getCount and itemAt read it, so
     * the list shows the new data after notifyDataSetChanged.
     */
    class PlacementsAdapter(
        inflater: LayoutInflater,
        var placements: List<TestSuitePlacement>
    ) : InflaterBaseAdapter<TestSuitePlacement>(
        inflater
    ) {
        override fun bindView(view: View, placement: TestSuitePlacement) {
            view.findViewById<TextView>(R.id.text_placement_name)?.text = placement.name
            view.findViewById<TextView>(R.id.text_placement_id)?.text = "ID: ${placement.id}"

            // A missing ad type falls back to UNKNOWN, which matches none of the icon cases and
            // gets the warning icon.
            val adTypeSimpleName = placement.adType ?: Constants.AdType.UNKNOWN
            val icon = when (adTypeSimpleName) {
                Constants.AdType.BANNER -> R.drawable.fb_ic_banner
                Constants.AdType.REWARDED -> R.drawable.fb_ic_rewarded
                Constants.AdType.INTERSTITIAL -> R.drawable.fb_ic_interstitial
                else -> R.drawable.fb_ic_warning
            }

            val variantsCount = placement.variants.size
            // With more than one variant, a type whose text is BANNER and 3 variants shows "Banner
            // - 3 variants available", with the span from formatted.length to the end italicizing
            // " - 3 variants available"; one or zero variants shows just the capitalized type.
            view.findViewById<TextView>(R.id.text_placement_type)?.text = if (variantsCount > 1) {
                val formatted = adTypeSimpleName.toString().lowercase(Locale.getDefault()).capitalize()
                val text = "$formatted - $variantsCount variants available"
                SpannableStringBuilder(text).apply {
                    setSpan(StyleSpan(Typeface.ITALIC), formatted.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                adTypeSimpleName.toString().lowercase(Locale.getDefault()).capitalize()
            }
            view.findViewById<ImageView>(R.id.placement_type_icon)?.setImageResource(icon)
        }

        override fun newView(inflater: LayoutInflater, position: Int, parent: ViewGroup): View =
            inflater.inflate(R.layout.fb_row_fyber_placement, parent, false)

        override fun getCount(): Int = placements.size

        override fun itemAt(position: Int): TestSuitePlacement = placements[position]

        /**
         * The id is the position, so it changes whenever filtering reorders or drops rows.
         */
        override fun getItemId(position: Int): Long = position.toLong()
    }

    /**
     * Assigned in setupPlacementList; onListFiltered would throw if it ran before that.
     */
    private lateinit var adapter: PlacementsAdapter

    /**
     * Set in setupPlacementList and cleared in onDestroyView, so each created view owns at most
     * one search thread.
     */
    private var searchThread: HandlerThread? = null

    override fun onListFiltered(result: List<TestSuitePlacement>) {
        adapter.placements = result
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fb_fragment_placements_list, container, false)
    }

    override fun onDestroyView() {
        // Quitting stops the thread's looper so search work posted to it does not outlive the
        // view; clearing the field lets a recreated view start a fresh thread.
        searchThread?.quit()
        searchThread = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindHeaderClicks(view)

        view.findViewById<TextView>(R.id.placements_header_3).setText(R.string.fb_ts_placements_header_3)
        setupPlacementList(view)

        TestSuiteViewHelper.updateDebugView(view, false)
    }

    private fun bindHeaderClicks(view: View) {
        view.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener {
            onCloseClicked(it)
        }

        view.findViewById<View>(R.id.back).setOnClickListener {
            onBackClicked(it)
        }
    }

    private fun setupPlacementList(view: View) {
        val context = view.context
        val inflater = LayoutInflater.from(context)
        val placementsListView = view.findViewById<ListView>(R.id.placements_list)
        // The adapter and the searcher both start from this sorted list; filtering later replaces
        // only the adapter's reference.
        val placements = PlacementsManager.instance.placements.sortedWith(CaseInsensitiveComparator())
        val placementsSearch = view.findViewById<EditText>(R.id.placement_name_search)

        searchThread = HandlerThread("backgroundHandlerThread").apply {
            // The thread must be started before its looper is passed to a Handler, since the
            // looper exists only once the thread runs.
            start()
            placementsSearch.addTextChangedListener(SearchTextWatcher(placementsSearch,
                PlacementSearcher(
                    Handler(looper),
                    Handler(Looper.getMainLooper()),
                    placements
                ),
                ::onListFiltered
            ))
        }

        // The footer is added as a fixed, non-selectable view through HeaderViewListAdapter with
        // an empty header list.
        val fixedViewInfo = ListView.FixedViewInfo(placementsListView)
        val view = inflater.inflate(R.layout.fb_row_section_footer, placementsListView, false) as TextView
        view.setText(R.string.fb_ts_placement_list_footer)
        fixedViewInfo.view = view
        fixedViewInfo.isSelectable = false
        adapter = PlacementsAdapter(inflater, placements)
        val headerListAdapter = HeaderViewListAdapter(arrayListOf(), ArrayList(setOf(fixedViewInfo)),
            adapter
        )
        placementsListView.adapter = headerListAdapter
        // getItemAtPosition goes through the wrapping HeaderViewListAdapter, which maps the
        // position onto the placements adapter.
        placementsListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onPlacementClicked(parent, view, position, id)
        }

        // Report that the placements screen was shown
        val analyticsReporter = SdkComponents.mainComponent.analyticsReporter()
        val event = analyticsReporter.eventFactory.createEvent(SdkEventCode.TEST_SUITE_PLACEMENTS_SCREEN_SHOWN)
        EventSubmission.submit(analyticsReporter.eventSender, event, "event", event, false)
    }

    private fun onCloseClicked(view: View) {
        // Close ends the whole host activity, while back only pops this fragment off the back
        // stack.
        activity.finish()
    }

    private fun onBackClicked(view: View) {
        fragmentManager.popBackStack()
    }

    private fun onPlacementClicked(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val placement = parent.getItemAtPosition(position) as TestSuitePlacement
        var detailsFragment: Fragment
        // Exactly one variant opens that placement's details directly; any other count, zero
        // included, opens a variant list that receives the placement name as its argument.
        if (placement.variants.size == 1) {
            detailsFragment = TestSuitePlacementFragment.Factory.createFragment(placement, null)
        } else {
            detailsFragment = TestSuitePlacementsFragment().apply {
                arguments = Bundle().apply {
                    putString("PLACEMENT_NAME", placement.name)
                }
            }
        }

        // Replacing the frame and adding to the back stack lets onBackClicked's popBackStack on
        // the next screen return here.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_frame, detailsFragment, "PlacementDetailsFragment")
            .addToBackStack(null)
            .commit()
    }
}
