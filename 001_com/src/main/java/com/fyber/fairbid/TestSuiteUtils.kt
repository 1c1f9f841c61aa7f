/*
 * Decides whether to offer the Test Suite in a dialog, and launches it. showPopupIfNeeded counts
 * issues from the analytics reporter's mediation analysis and adds one plugin issue when no plugin
 * version is reported. It shows a three-button dialog only when the config, the issue count, the
 * stored flag and debuggability all allow it. The dialog's positive button calls openTestSuite,
 * which checks the manifest and that the SDK has started before it starts TestSuiteActivity.
 */
package com.fyber.fairbid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.DialogInterface
import android.content.Context
import android.widget.Toast
import com.fyber.FairBid
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity
import kotlin.properties.Delegates

/**
 * Shows the Test Suite popup when issues were found and opens the Test Suite.
 */
internal class TestSuiteUtils(val appInfo: VersionInfo) {

    /**
     * Delegates.observable runs the callback on every assignment, even when the value does not
     * change. Nothing happens while stateChangeListener is null, so a listener set later misses
     * earlier changes.
     */
    var testSuiteOpenedState: Boolean by Delegates.observable(false) { _, _, newValue ->
        stateChangeListener?.invoke(newValue)
    }

    var stateChangeListener: ((Boolean) -> Unit)? = null

    /**
     * Shows a popup that leads to the Test Suite if the popup is enabled, issues were found,
     * it was not dismissed for good before and [AppInfoUtils.isDebuggable] holds for the activity.
     *
     * @param mediationConfig decides whether the popup is enabled at all.
     */
    fun showPopupIfNeeded(activity: Activity, mediationConfig: MediationConfig) {
        val analyticsReporter = FairBidInternal.AnalyticsRegistry.mediationAnalyzer()

        val mediationAnalysisResult = analyticsReporter.mediationAnalysis

        if (mediationAnalysisResult == null) {
            Logger.warn("TestSuiteUtils - unable to show the popup dialog: mediation analysis is null")
            return
        }

        val numberMediationIssues =
            ViewUtils.countMediationIssues(mediationAnalysisResult)

        val pluginVersion: String? = FairBid.getSdkPluginVersion()
        // Plugin issues are only ever 0 or 1: a null or empty plugin version counts as exactly one
        // issue.
        val numberOfPluginIssues = if (pluginVersion.isNullOrEmpty()) 1 else 0

        val context: Context = activity.applicationContext

        val testSuiteStorage = TestSuiteStore(context, appInfo)

        // One listener serves all three buttons. The negative button falls into the empty branch,
        // so every button ends with the dialog dismissed.
        val clickListener = DialogInterface.OnClickListener { di, i ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    openTestSuite(activity, InvocationSource.POPUP)
                }
                DialogInterface.BUTTON_NEUTRAL -> testSuiteStorage.dismissPopupForever()
                else -> {}
            }
            di.dismiss()
        }

        // All four checks must pass. For example, with the popup enabled, 0 mediation issues and
        // no plugin version, a debuggable app whose stored flag is unset still gets the popup.
        if (mediationConfig.isTestSuitePopupEnabled && (numberMediationIssues > 0 || numberOfPluginIssues != 0)
            && !testSuiteStorage.sharedPreferences.getBoolean("was_displayed", false)
            && AppInfoUtils.isDebuggable(activity)
        ) {
            // The plugin text comes first and is followed by a blank line. With 3 issues across 5
            // relevant networks, the mediation string is formatted with 3 and 5.
            val message = buildString {
                if (numberOfPluginIssues != 0) {
                    append(activity.getString(R.string.fb_ts_plugin_issues_found))
                    append("\n\n")
                }
                if (numberMediationIssues > 0) {
                    append(
                        activity.getString(
                            R.string.fb_ts_popup_summary_mediation_issues_found,
                            numberMediationIssues,
                            mediationAnalysisResult.relevantNetworks.size
                        )
                    )
                }
            }

            val dialogBuilder = AlertDialog.Builder(activity)
                .setTitle(R.string.fb_ts_popup_title)
                .setMessage(message)
                .setPositiveButton(R.string.fb_ts_popup_button_test_suite, clickListener)
                .setNeutralButton(R.string.fb_ts_popup_button_dismiss_forever, clickListener)
                .setNegativeButton(R.string.fb_ts_popup_button_dismiss, clickListener)

            // The builder is made on the calling thread, but the dialog is shown on the UI thread,
            // because this method can be called from any thread.
            activity.runOnUiThread {
                dialogBuilder.show()
            }
        }
    }

    fun openTestSuite(activity: Activity, openingMethod: InvocationSource) {
        if (!Utils.activityExistsInPackage(activity, TestSuiteActivity::class.java)) {
            Logger.error("You need to add the test activity manifest to your AndroidManifest.xml: <activity android:name=\"com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity\" />")
        } else {
            // A Toast must be made on the UI thread, hence runOnUiThread. The Test Suite is not
            // opened until the SDK has started.
            if (!FairBid.hasStarted()) {
                Logger.warn("You need to start the SDK before presenting the Test Suite")
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "You need to start the SDK before presenting the Test Suite",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                val intent = Intent(activity, TestSuiteActivity::class.java)
                intent.putExtra("opening_method", openingMethod.value)
                activity.startActivity(intent)
            }
        }
    }
}
