/*
 * Drives the main screen of the test suite, which shows the SDK version, the app id and entry
 * points to the network and placement lists. The layout is inflated in onCreateView and its views
 * are bound in onViewCreated. onActivityCreated then fills in the text, wires the click listeners
 * and styles the status and placement rows. That order matters, because the lateinit view fields
 * must be assigned before onActivityCreated reads them. Tapping the networks or placements row
 * swaps the matching list fragment into fragment_frame, and tapping close finishes the hosting
 * activity.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fyber.fairbid.sdk.R

class TestSuiteMainFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var sdkVersionTextView: TextView
    private lateinit var appIdTextView: TextView
    private lateinit var networksLayout: View
    private lateinit var placementsLayout: View
    private lateinit var closeImage: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is not attached here, because the fragment manager adds the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fb_fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view
        sdkVersionTextView = view.findViewById(R.id.sdk_version)
        appIdTextView = view.findViewById(R.id.app_id)
        networksLayout = view.findViewById(R.id.TestSuite_StatusFrame)
        placementsLayout = view.findViewById(R.id.TestSuite_Placements)
        closeImage = view.findViewById(R.id.TestSuite_Close)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The version string is fixed in code and formatted into the localized fb_ts_sdk_version
        // template.
        sdkVersionTextView.text = sdkVersionTextView.context.getString(
            R.string.fb_ts_sdk_version,
            "3.68.1",
        )

        // This expects the fragment to be created with an arguments bundle; when that bundle has
        // no FB_APPID entry, the screen shows Unknown.
        val appId: String = arguments.getString("FB_APPID") ?: "Unknown"
        appIdTextView.text = appIdTextView.context.getString(R.string.fb_ts_main_screen_app_id_text, appId)

        networksLayout.setOnClickListener { onNetworksClicked(it) }
        placementsLayout.setOnClickListener { onPlacementsClicked(it) }
        closeImage.setOnClickListener { onCloseClicked(it) }

        ViewUtils.styleStatusView(rootView, true)
        ViewUtils.stylePlacementsView(rootView, true)
    }

    private fun onNetworksClicked(view: View) {
        // Adding the transaction to the back stack lets the back button return to this screen
        // rather than leaving the activity.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_frame, NetworksFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun onPlacementsClicked(view: View) {
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_frame, PlacementsListFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun onCloseClicked(view: View) {
        activity.finish()
    }
}
