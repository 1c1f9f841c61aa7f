/*
 * Shows the test suite's list of mediation network adapters and opens a per-network status screen
 * when a row is tapped. Each row shows either that the network is ready or what keeps it from
 * working. Row data arrives as messages from the event bus, and the adapter is registered for them
 * only while the fragment is started. Right after registering, the state publisher is asked to
 * publish the current state so the list fills at once. When more than one reason applies to a row,
 * its texts are joined into a bulleted, multi-line label.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus

class NetworkListFragment : Fragment() {

    /**
     * Declared lateinit because it is created in onViewCreated, which runs before onStart and
     * onStop use it.
     */
    lateinit var networkAdapter: NetworkRowAdapter

    /**
     * Items are the adapter's AdapterStatus rows. The footer is added as non-selectable, so only
     * network rows should reach the cast. The network name goes to the status fragment as its
     * NETWORK_NAME argument, and the back stack entry lets back return to this list.
     */
    private fun onNetworkClicked(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        parent.getItemAtPosition(position).run {
            this as AdapterStatus
            fragmentManager.beginTransaction()
                .replace(R.id.fragment_frame, NetworkStatusFragment().apply {
                    arguments = Bundle().apply {
                        putString("NETWORK_NAME", networkName)
                    }
                })
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fb_fragment_networks_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView = view.findViewById<ListView>(R.id.TestSuite_NetworkList)
        val inflater = LayoutInflater.from(view.context)

        networkAdapter = NetworkRowAdapter(inflater)

        // Wraps the footer text in a FixedViewInfo so it can be the single footer, with no
        // headers, of the HeaderViewListAdapter around networkAdapter.
        ListView.FixedViewInfo(listView).also {
            it.view = (inflater.inflate(R.layout.fb_row_section_footer, listView, false) as TextView).also { footer ->
                footer.setText(R.string.fb_ts_mediation_network_list_footer)
            }

            it.isSelectable = false
        }.let {
            listView.adapter = HeaderViewListAdapter(arrayListOf(), arrayListOf(it), networkAdapter)
        }

        listView.onItemClickListener = AdapterView.OnItemClickListener(::onNetworkClicked)

        TestSuiteViews.setUp(view, false)
        // Close finishes the whole host activity, while back only pops the last fragment
        // transaction.
        view.findViewById<View>(R.id.TestSuite_CloseImageButton).setOnClickListener {
            activity.finish()
        }
        view.findViewById<View>(R.id.back).setOnClickListener { fragmentManager.popBackStack() }

        // Records a screen-shown analytics event each time this view is created.
        val analyticsReporter = DeviceInfo.getAnalyticsReporter() as AnalyticsReporter
        val event = analyticsReporter.eventFactory.createEvent(AnalyticsEventType.TEST_SUITE_MEDIATION_SCREEN_SHOWN)
        EventSender.send(analyticsReporter.eventSender, event, "event", event, false)
    }

    override fun onStart() {
        super.onStart()

        // Publishing the current state right after registering delivers it to handleMessage, so
        // the rows appear without waiting for a change.
        EventBus.registerReceiver(1, networkAdapter)
        DeviceInfo.getStatePublisher().publishCurrentState()
    }

    override fun onStop() {
        // Unregistered before super.onStop so no state message updates the adapter once the
        // fragment has stopped.
        EventBus.unregisterReceiver(1, networkAdapter)
        super.onStop()
    }

    /**
     * Acts both as the list's row adapter and as the event-bus receiver: handleMessage swaps in
     * the item list, and bindView fills one two-line row per network.
     */
    class NetworkRowAdapter(inflater: LayoutInflater) : InflaterBaseAdapter(inflater), Handler.Callback {

        /**
         * Empty until the first state message arrives, so the list starts blank.
         */
        var items: List<AdapterStatus> = emptyList()

        override fun createView(inflater: LayoutInflater, position: Int, parent: ViewGroup?): View {
            return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false)
        }

        override fun bindView(view: View, item: Any) {
            item as AdapterStatus

            val firstLabel: TextView = view.findViewById(R.id.text_first_line)
            val secondLabel: TextView = view.findViewById(R.id.text_second_line)
            val secondIcon: ImageView = view.findViewById(R.id.secondary_icon)
            val testModeText: TextView = view.findViewById(R.id.testmode_text_view)
            val icon: ImageView = view.findViewById(R.id.primary_icon)
            firstLabel.text = item.networkName
            firstLabel.contentDescription = item.networkName
            secondIcon.setImageResource(R.drawable.fb_ic_warning)
            icon.setImageResource(item.iconResId)

            val startFuture = item.adapterStartFuture
            // The adapter counts as failed only once its start has completed without success
            val startFailed = if (startFuture.isDone) {
                // get() is called only once isDone is true, so it does not wait. An exception
                // leaves started false, and the start then counts as failed.
                var started: Boolean = false
                try {
                    started = startFuture.get()
                } catch (e: Exception) {
                    Logger.debug("Error getting the result - $e")
                }
                !started
            } else {
                false
            }

            val resources = view.resources

            // A configured network whose start has not failed shows one of three states: still
            // starting, started with dependency warnings, or ready. Anything else falls to the
            // error branch.
            if (item.isConfigured() && !startFailed) {
                // Treated as not started while the future is pending and startState is 0.
                if (!startFuture.isDone && item.startState == 0) {
                    secondIcon.visibility = View.GONE
                    var text = resources.getString(R.string.fb_ts_network_adapter_not_started_yet)

                    if (item.dependenciesIssueWithAppDeclaredDependencies() || item.dependenciesVersionMismatch) {
                        val messages = arrayListOf<String>().apply {
                            add(resources.getString(R.string.fb_ts_network_adapter_not_started_yet))
                            if (item.dependenciesIssueWithAppDeclaredDependencies()) {
                                add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
                            }
                            if (item.dependenciesVersionMismatch) {
                                add(resources.getString(R.string.fb_ts_network_dependencies_version_do_not_match))
                            }
                        }

                        // The not-started text is always first here, so the joined text has at
                        // least two bulleted lines. For example, [A, B] gives bullet A, a newline,
                        // then bullet B, and the span from just after the first newline colours
                        // only the dependency lines as troubled.
                        text = joinMessages(messages)

                        val spannableStringBuilder = SpannableStringBuilder(text)
                        spannableStringBuilder.setSpan(
                            ForegroundColorSpan(resources.getColor(R.color.fb_ts_troubled)),
                            text.indexOf("\n") + 1,
                            text.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        secondLabel.setTextAppearance(
                            view.context,
                            R.style.FB_ListView_TextAppearance
                        )
                        secondLabel.text = spannableStringBuilder
                    } else {
                        secondLabel.text = text
                    }

                    secondLabel.setTextAppearance(
                        view.context,
                        R.style.FB_ListView_TextAppearance
                    )
                    // Redraws the list on the UI thread once the start completes, so this row
                    // re-binds to its final state. A new listener is added on every bind while the
                    // start is pending.
                    startFuture.addListener({ notifyDataSetChanged() }, DeviceInfo.getUiThreadExecutor())
                } else if (item.dependenciesIssueWithAppDeclaredDependencies() || item.dependenciesVersionMismatch) {
                    secondIcon.visibility = View.GONE
                    secondLabel.text = joinMessages(arrayListOf<String>().apply {
                        if (item.dependenciesIssueWithAppDeclaredDependencies()) {
                            add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
                        }
                        if (item.dependenciesVersionMismatch) {
                            add(resources.getString(R.string.fb_ts_network_dependencies_version_do_not_match))
                        }
                    })
                    secondLabel.setTextAppearance(
                        view.context,
                        R.style.FB_ListView_TextAppearance_Warning
                    )
                } else {
                    secondIcon.visibility = View.GONE
                    secondLabel.setText(R.string.fb_ts_mediation_network_status_success)
                    secondLabel.setTextAppearance(
                        view.context,
                        R.style.FB_ListView_TextAppearance
                    )
                }
            } else {
                // The network is not configured or its start failed, so the icon is shown and
                // every reason that applies is listed in error style.
                secondIcon.visibility = View.VISIBLE

                secondLabel.text = joinMessages(arrayListOf<String>().apply {
                    if (!item.sdkPresent) {
                        add(resources.getString(R.string.fb_ts_mediation_network_status_missing_sdk))
                    }

                    if (!item.configuredOnDashboard) {
                        add(resources.getString(R.string.fb_ts_mediation_network_status_no_dashboard_config))
                    }

                    if (!item.hasCredentials) {
                        add(resources.getString(R.string.fb_ts_mediation_network_status_missing_credentials))
                    }

                    if (item.missingActivities.isNotEmpty()) {
                        add(resources.getString(R.string.fb_ts_mediation_network_status_missing_activities))
                    }

                    if (item.dependenciesIssueWithAppDeclaredDependencies()) {
                        add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
                    }

                    // Only a definite TRUE adds the version message; any other TriState value adds
                    // nothing.
                    if (item.belowMinimumVersion.invoke() == TriState.TRUE) {
                        add(resources.getString(R.string.fb_ts_mediation_network_status_below_minimum_version, item.sdkVersion.invoke(), item.minimumVersion))
                    }

                    // A configured network whose start failed also lands in this branch, listing
                    // the start failure.
                    if (startFailed) {
                        add(resources.getString(R.string.fb_ts_network_adapter_failed_to_start))
                    }
                })
                secondLabel.setTextAppearance(
                    view.context,
                    R.style.FB_ListView_TextAppearance_Error
                )
            }

            // The test-mode label is shown only for configured networks with test mode on.
            if (item.isConfigured() &&
                item.testModeEnabled.invoke()
            ) {
                testModeText.visibility = View.VISIBLE
                testModeText.setText(R.string.testMode_on)
            } else
                testModeText.visibility = View.GONE
        }

        override fun getCount(): Int = items.size
        override fun itemAt(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * message.obj must be a List of AdapterStatus. It replaces the items wholesale before the
         * list is redrawn, and returning true marks the message as handled.
         */
        override fun handleMessage(message: Message): Boolean {
            items = message.obj as List<AdapterStatus>
            notifyDataSetChanged()
            return true
        }

        companion object {
            /**
             * An empty list gives an empty string, and a single message is returned unchanged. Two
             * or more messages each get a bullet prefix and are separated by newlines.
             */
            fun joinMessages(messages: ArrayList<String>): String {
                if(messages.isNullOrEmpty()) return ""
                if (messages.size == 1) {
                    return messages[0]
                }

                return "\u29bf " + TextUtils.join("\n\u29bf ", messages)
            }
        }
    }
}
