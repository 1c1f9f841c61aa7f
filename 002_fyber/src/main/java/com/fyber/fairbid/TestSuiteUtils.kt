/*
 * Opens the test-suite screen and offers it through a one-time popup. openTestSuite launches the
 * activity only when it is declared in the manifest and the SDK has started, and otherwise logs
 * and possibly shows a toast. showPopupIfNeeded reads the mediation analysis, counts its issues
 * and builds a dialog whose buttons route to onPopupButtonClicked, which can reopen the suite. An
 * observable property reports each assignment of the opened state to testSuiteStateListener.
 */
package com.fyber.fairbid

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.annotation.VisibleForTesting
import com.fyber.FairBid
import com.fyber.fairbid.internal.DeviceInfo
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.views.TestSuiteActivity
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class TestSuiteUtils(val appInfo: AppVersionInfo) {
    /**
     * Every assignment invokes afterChange, even one that repeats the old value, and only the new
     * value is passed on. When no listener is set, nothing happens.
     */
    class TestSuiteOpenedStateProperty(
        initialValue: Boolean,
        val owner: TestSuiteUtils,
    ) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean,
        ) {
            owner.testSuiteStateListener?.invoke(newValue)
        }
    }

    var testSuiteStateListener: ((Boolean) -> Unit)? = null

    /**
     * The initial false does not notify the listener; only later assignments do.
     */
    private var testSuiteOpenedState: Boolean by TestSuiteOpenedStateProperty(false, this)

    companion object {
        internal fun showStartSdkToast(activity: Activity) {
            Toast.makeText(
                activity,
                "You need to start the SDK before presenting the Test Suite",
                Toast.LENGTH_LONG,
            ).show()
        }

        internal fun showPopupDialog(builder: AlertDialog.Builder) {
            builder
                .show()
        }

        @JvmStatic
        fun openTestSuite(
            activity: Activity,
            openingMethod: TestSuiteSource,
        ) {
            // The checks are ordered so that a missing manifest entry is reported before the
            // started check is made, and only one branch runs.
            if (!Utils.activityExistsInPackage(
                    activity,
                    TestSuiteActivity::class.java,
                )
            ) {
                Logger.error("You need to add the test activity manifest to your AndroidManifest.xml: <activity android:name=\"com.fairBid.sdk.ads.MediationTestActivity\" />")
            } else if (!FairBid.hasStarted()) {
                Logger.warn("You need to start the SDK before presenting the Test Suite")
                // The toast is posted to the UI thread so this method can be called from any
                // thread.
                activity.runOnUiThread {
                    showStartSdkToast(activity)
                }
            } else {
                activity.startActivity(
                    Intent(
                        activity,
                        TestSuiteActivity::class.java,
                    ).apply {
                        // The receiving activity reads the source under the "opening_method" key
                        // as openingMethod.value.
                        this.putExtra("opening_method", openingMethod.value)
                    },
                )
            }
        }
    }

    private fun onPopupButtonClicked(
        activity: Activity,
        tsStore: TestSuiteStore,
        di: DialogInterface,
        i: Int,
    ) {
        // The positive button opens the suite with POPUP as the source, and the neutral button
        // records a permanent dismissal. The negative button only closes the dialog, as every
        // button does.
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> openTestSuite(activity, TestSuiteSource.POPUP)
            DialogInterface.BUTTON_NEUTRAL -> tsStore.dismissForever()
        }
        di.dismiss()
    }

    @VisibleForTesting
    fun showPopupIfNeeded(
        activity: Activity,
        mediationConfig: MediationConfig,
    ) {
        val mediationAnalysis =
            DeviceInfo.getMediationAnalysisHolder().mediationAnalysis ?: run {
                Logger.warn("TestSuiteUtils - unable to show the popup dialog: mediation analysis is null")
                return
            }

        val issueCount = MediationIssueCounter.countIssues(mediationAnalysis)
        val sdkPluginVersion = FairBid.getSdkPluginVersion()
        // A null or empty plugin version is treated as not using the SDK plugin.
        val isUsingSDKPlugin = !sdkPluginVersion.isNullOrEmpty()
        val tsStore = TestSuiteStore(activity.applicationContext, appInfo)

        val listener =
            DialogInterface.OnClickListener { di, i -> onPopupButtonClicked(activity, tsStore, di, i) }

        // All four conditions must hold. For example, a plugin user with 0 issues never sees the
        // popup, while a non-plugin user with 0 issues sees only the plugin text. The
        // "was_displayed" flag is read here but not written.
        if (mediationConfig.isTestSuitePopupEnabled &&
            (issueCount > 0 || !isUsingSDKPlugin) &&
            !tsStore.preferences.getBoolean("was_displayed", false) &&
            activity.isTestSuitePopupAllowed()
        ) {
            var summary = ""

            if (!isUsingSDKPlugin) {
                summary =
                    "${activity.getString(R.string.fb_ts_plugin_issues_found)}\n\n"
            }

            if (issueCount > 0) {
                // With 3 issues across 10 analysed networks, the string resource is formatted with
                // 3 and 10 and appended after any plugin text.
                summary +=
                    activity.getString(
                        R.string.fb_ts_popup_summary_mediation_issues_found,
                        issueCount,
                        mediationAnalysis.networks.size,
                    )
            }

            val builder =
                AlertDialog
                    .Builder(activity)
                    .setTitle(R.string.fb_ts_popup_title)
                    .setMessage(summary)
                    .setPositiveButton(
                        R.string.fb_ts_popup_button_test_suite,
                        listener,
                    ).setNeutralButton(
                        R.string.fb_ts_popup_button_dismiss_forever,
                        listener,
                    ).setNegativeButton(
                        R.string.fb_ts_popup_button_dismiss,
                        listener,
                    )

            // Building happens on the calling thread, but show runs on the UI thread.
            activity.runOnUiThread {
                showPopupDialog(builder)
            }
        }
    }
}
