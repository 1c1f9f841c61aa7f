/*
 * The test suite's main screen. It inflates the main layout and binds its views in onViewCreated.
 * Then, in onActivityCreated, it fills in the SDK version and app id and wires the networks,
 * placements and close controls. The lateinit views must be bound before onActivityCreated reads
 * them. Networks and placements open list fragments in the same frame with back stack entries, and
 * close finishes the hosting activity.
 */
package com.fyber.fairbid

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fyber.fairbid.sdk.R

internal class TestSuiteMainFragment : Fragment() {

    lateinit var rootView: View
    lateinit var sdkVersionTextView: TextView
    lateinit var appIdTextView: TextView
    lateinit var networksLayout: View
    lateinit var placementsLayout: View
    lateinit var closeImage: View

    /**
     * Replaces this fragment in fragment_frame and records the change on the back stack, so Back
     * returns here; the View parameter lets the method be passed as a click listener reference.
     */
    private fun openNetworks(view: View) {
        fragmentManager.run {
            beginTransaction().apply {
                replace(R.id.fragment_frame, NetworkListFragment())
                addToBackStack(null)
                commit()
            }
        }
    }

    private fun openPlacements(view: View) {
        fragmentManager.run {
            beginTransaction().apply {
                replace(R.id.fragment_frame, PlacementsListFragment())
                addToBackStack(null)
                commit()
            }
        }
    }

    private fun closeTestSuite(view: View) {
        // Finishing the activity closes the whole test suite, not just this fragment.
        activity.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fb_fragment_main, container, false)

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

        val sdkVersion = "3.54.0"
        sdkVersionTextView.text = sdkVersionTextView.context.getString(R.string.fb_ts_sdk_version, sdkVersion)

        // The app id comes from the FB_APPID fragment argument and is shown as Unknown when that
        // key is absent.
        val appId = arguments.getString("FB_APPID") ?: "Unknown"
        appIdTextView.text = appIdTextView.context.getString(R.string.fb_ts_main_screen_app_id_text, appId)

        // Listeners are wired here, after onViewCreated has bound the lateinit views, because
        // touching them earlier would throw.
        networksLayout.setOnClickListener(::openNetworks)
        placementsLayout.setOnClickListener(::openPlacements)
        closeImage.setOnClickListener(::closeTestSuite)

        WindowInsetsHelper.applyTop(rootView, true)
        WindowInsetsHelper.applyBottom(rootView, true)
    }
}
