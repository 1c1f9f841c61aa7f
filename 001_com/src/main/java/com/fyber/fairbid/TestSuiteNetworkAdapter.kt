/*
 * Drives the test suite's network list: each row shows one mediation network's name, icon and a
 * status line built from its adapter state. A new list arrives through handleMessage, which swaps
 * items and refreshes, and BaseInflaterAdapter then inflates the two-line row and calls bindView
 * for each item. bindNetworkItem reads the adapter's start future and status flags to pick one of
 * three renderings: a pending "not started yet" line, a success or warning line, or an error line
 * that lists every problem. Multiple messages are combined by joinMessages into a bulleted,
 * newline-separated text.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.sdk.R

internal class TestSuiteNetworkAdapter(inflater: LayoutInflater) :
    BaseInflaterAdapter(inflater), Handler.Callback {

    /**
     * Replaced as a whole by handleMessage; it starts empty, so getCount is 0 until the first
     * message arrives.
     */
    private var items = emptyList<NetworkAdapterStatus>()

    override fun createView(inflater: LayoutInflater, viewType: Int, parent: ViewGroup) =
        inflater.inflate(R.layout.fb_row_info_two_lines, parent, false)

    private fun bindNetworkItem(view: View, item: NetworkAdapterStatus) {
        val firstLineText: TextView = view.findViewById(R.id.text_first_line)
        val secondLineText: TextView = view.findViewById(R.id.text_second_line)
        val testModeText : TextView = view.findViewById(R.id.testmode_text_view)
        val primaryIcon: ImageView = view.findViewById(R.id.primary_icon)
        val secondaryIcon: ImageView = view.findViewById(R.id.secondary_icon)

        firstLineText.text = item.networkName
        firstLineText.contentDescription = item.networkName

        try {
            // priority is passed as a drawable resource id; an OutOfMemoryError while decoding is
            // swallowed so the rest of the row still binds.
            primaryIcon.setImageResource(item.priority)
        } catch (e: OutOfMemoryError) {
            // Failing to load the icon is ignored.
        }

        val adapterStarted = item.initializationFuture

        // True only when the start attempt has finished and did not succeed
        val adapterFailedToStart = if (adapterStarted.isDone) {
            // If get() throws, started stays false, so a result that cannot be read counts as a
            // failure to start.
            var started = false
            try {
                started = adapterStarted.get() == true
            } catch (e: Exception) {
                Logger.debug("Error getting the result - $e")
            }
            !started
        } else {
            false
        }

        val resources = view.resources

        // Items ready to start that have not failed get the pending or success/warning rendering;
        // everything else, including a finished start that failed, goes to the error branch.
        if (item.isReadyToStart() && !adapterFailedToStart) {

            // The pending text is used only when the start is unfinished and there is no
            // initializer; with an initializer the row falls through to the success/warning
            // rendering even while the start is still running.
            if (!adapterStarted.isDone && item.initializationSource == null) {

                secondaryIcon.visibility = View.GONE

                val messages = mutableListOf<String>()
                messages.add(resources.getString(R.string.fb_ts_network_adapter_not_started_yet))

                if (item.hasMissingPermissions()) {
                    messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
                }

                if (item.shouldUpdateSDKVersion) {
                    messages.add(resources.getString(R.string.fb_ts_network_dependencies_version_do_not_match))
                }

                val message = joinMessages(messages)
                val spannable = SpannableStringBuilder(message).apply {
                    // The first message is always the "not started yet" line, so colouring from
                    // just after the first newline to the end marks only the extra problems. For
                    // example, "⦿ not started\n⦿ missing permissions" gets the troubled colour on
                    // the second bullet only; a single message has no newline and gets no span.
                    if (message.contains("\n")) {
                        setSpan(
                            ForegroundColorSpan(resources.getColor(R.color.fb_ts_troubled)),
                            message.indexOf("\n") + 1,
                            message.length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                }

                secondLineText.text = spannable
                secondLineText.setTextAppearance(view.context, R.style.FB_ListView_TextAppearance)

                // When the start future completes, the list is refreshed on the main-thread
                // executor, so this row is rebound with its final state.
                adapterStarted.addListener({ _, _ -> notifyDataSetChanged() }, FairBidInternal.instance.uiThreadExecutorService())
            }
            else {
                // Plain success text is shown only when there are no permission or dependency
                // problems; otherwise those problems are listed in the warning style.
                if (!item.hasMissingPermissions() && !item.shouldUpdateSDKVersion) {
                    secondaryIcon.visibility = View.GONE
                    secondLineText.setText(R.string.fb_ts_mediation_network_status_success)
                    secondLineText.setTextAppearance(
                        view.context,
                        R.style.FB_ListView_TextAppearance
                    )
                } else {
                    secondaryIcon.visibility = View.GONE
                    val messages = mutableListOf<String>()

                    if (item.hasMissingPermissions()) {
                        messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
                    }

                    if (item.shouldUpdateSDKVersion) {
                        messages.add(resources.getString(R.string.fb_ts_network_dependencies_version_do_not_match))
                    }

                    secondLineText.text = joinMessages(messages)
                    secondLineText.setTextAppearance(
                        view.context,
                        R.style.FB_ListView_TextAppearance_Warning
                    )
                }
            }
        } else {
            // The secondary icon is visible only in this error branch.
            secondaryIcon.visibility = View.VISIBLE

            val messages = mutableListOf<String>()

            if (!item.isEnabled) {
                when (item.disabledReason) {
                    // An unknown disabled reason adds no message.
                    null -> {}
                    AdapterDisabledReason.SDK_NOT_INTEGRATED -> {
                        messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_sdk))
                    }
                    AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET -> {
                        messages.add(resources.getString(R.string.fb_ts_mediation_network_status_minimum_os_requirements_not_met))
                    }
                    AdapterDisabledReason.PRIVACY_REQUIREMENTS_CANNOT_BE_SATISFIED -> {
                        messages.add(resources.getString(R.string.fb_ts_mediation_network_status_privacy_standards_could_not_be_satisfied))
                    }
                }
            }

            if (!item.isSupportedNetwork) {
                messages.add(resources.getString(R.string.fb_ts_mediation_network_status_no_dashboard_config))
            }

            if (!item.hasCredentials) {
                messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_credentials))
            }

            if (item.missingActivities.isNotEmpty()) {
                messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_activities))
            }

            if (item.hasMissingPermissions()) {
                messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions))
            }

            // Only TriState.TRUE adds a message; any other value adds nothing. The message is
            // formatted with the current SDK version and the minimum supported version.
            if (item.integratedVersionBelowMinimumProvider.invoke() == TriState.TRUE) {
                messages.add(
                    resources.getString(
                        R.string.fb_ts_mediation_network_status_below_minimum_version,
                        item.marketingVersion.invoke(),
                        item.minimumSupportedVersion
                    )
                )
            }

            if (adapterFailedToStart) {
                messages.add(resources.getString(R.string.fb_ts_network_adapter_failed_to_start))
            }

            // If no check added a message, the text is empty but the error style is still applied.
            secondLineText.text = joinMessages(messages)
            secondLineText.setTextAppearance(
                view.context,
                R.style.FB_ListView_TextAppearance_Error
            )
        }

        // The test-mode label is shown only for items ready to start.
        if (item.isReadyToStart() && item.isTestModeEnabledProvider()) {
            testModeText.visibility = View.VISIBLE
            testModeText.setText(R.string.testMode_on)
        } else {
            testModeText.visibility = View.GONE
        }
    }

    override fun getCount(): Int = items.size

    override fun getItemAt(position: Int): NetworkAdapterStatus = items[position]

    /**
     * The id is the position, so ids are not stable across list replacements.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * Returning false when obj is not a List leaves items unchanged and lets the Handler process
     * the message itself. Only the List type is checked here, not its elements.
     */
    override fun handleMessage(msg: Message): Boolean {
        val list = msg.obj as? List<NetworkAdapterStatus> ?: return false

        this.items = list

        notifyDataSetChanged()

        return true
    }

    override fun bindView(view: View, item: Any) {
        bindNetworkItem(view, item as NetworkAdapterStatus)
    }

    companion object {
        /**
         * An empty list gives "" and one message is returned without a bullet. Two or more
         * messages each get a "⦿ " bullet and are separated by newlines, so ["A","B"] becomes "⦿
         * A\n⦿ B".
         */
        private fun joinMessages(messages: List<String>) = when {
            messages.isEmpty() -> ""
            messages.size == 1 -> messages[0]
            else -> {
                val join = TextUtils.join("\n⦿ ", messages)
                "⦿ $join"
            }
        }
    }
}
