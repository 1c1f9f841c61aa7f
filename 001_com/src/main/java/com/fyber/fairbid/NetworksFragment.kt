/*
 * Shows the test suite's list of mediation networks. A TestSuiteNetworkAdapter is wrapped in a
 * HeaderViewListAdapter that adds a footer row. Tapping a network swaps the fragment frame for a
 * NetworkStatusFragment and puts that change on the back stack. The close button finishes the
 * activity, and the back button pops the back stack. Between onStart and onStop the adapter is
 * registered on the EventBus. Each time the view is created, a screen-shown analytics event is
 * sent.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.AnalyticsRegistry
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class NetworksFragment : Fragment() {

    /**
     * This is assigned only in onViewCreated. onStart and onStop both read it, so they depend on
     * the view having been created first.
     */
    private lateinit var adapter: TestSuiteNetworkAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fb_fragment_networks_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val networksList = view.findViewById<ListView>(R.id.TestSuite_NetworkList)
        val layoutInflater = LayoutInflater.from(view.context)

        adapter = TestSuiteNetworkAdapter(layoutInflater)
        // Non-selectable footer row below the network list
        val footer = networksList.FixedViewInfo().apply {
            this.view = (layoutInflater.inflate(R.layout.fb_row_section_footer, networksList, false) as TextView).apply {
                setText(R.string.fb_ts_mediation_network_list_footer)
            }
            isSelectable = false
        }
        networksList.adapter = HeaderViewListAdapter(arrayListOf(), arrayListOf(footer), adapter)

        networksList.setOnItemClickListener { parent, _, position, _ ->
            val network = parent.getItemAtPosition(position) as? NetworkAdapterStatus ?: return@setOnItemClickListener
            val transaction = fragmentManager?.beginTransaction() ?: return@setOnItemClickListener
            // This replaces the whole frame. Because the change is on the back stack, the back
            // button's popBackStack returns to this list.
            transaction.replace(R.id.fragment_frame, NetworkStatusFragment().apply {
                arguments = Bundle().apply {
                    putString("NETWORK_NAME", network.networkName)
                }
            })
                ?.addToBackStack(null)
                ?.commit()
        }

        ViewUtils.styleStatusView(view, false)

        view.findViewById<View>(R.id.TestSuite_CloseImageButton)
            .setOnClickListener { activity?.finish() }

        view.findViewById<View>(R.id.back)
            .setOnClickListener {
                fragmentManager?.popBackStack()
            }

        // The cast means a registry reporter of any other type would throw here.
        val mediationReporter = AnalyticsRegistry.getAnalyticsReporter() as AnalyticsReporter
        val event = mediationReporter.eventFactory.createEvent(EventType.TEST_SUITE_MEDIATION_SCREEN_SHOWN)
        EventSendingUtils.sendEvent(mediationReporter.eventSender, event, "event", event, false)

    }

    override fun onStart() {
        super.onStart()
        // The adapter is registered before the monitor publishes, so it is already listening when
        // the current state is sent. The key 1 must match the one used in onStop.
        EventBus.registerReceiver(1, adapter)
        AnalyticsRegistry.adapterStatusRepository().publishCurrentState()
    }

    override fun onStop() {
        // The adapter is unregistered under the same key 1 used in onStart.
        EventBus.unregisterReceiver(1, adapter)
        super.onStop()
    }

}
