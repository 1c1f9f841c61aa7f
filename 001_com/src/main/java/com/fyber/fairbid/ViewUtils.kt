/*
 * Styles the test-suite status and placements views according to the current mediation analysis.
 * styleStatusView first applies tablet-only layout tweaks, then reads the analysis from the
 * analytics registry. It combines countMediationIssues with a check for a missing plugin version
 * to choose a sad or happy look. stylePlacementsView repeats the same tablet tweaks for the
 * placements panel and does not read the analysis.
 */
package com.fyber.fairbid

import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.fyber.FairBid
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.sdk.R

object ViewUtils {

    /**
     * The tablet adjustments run before the analysis is read, so they are still applied when the
     * method returns early because no analysis exists.
     */
    fun styleStatusView(view: View, isTablet: Boolean) {
        val context = view.context
        val statisFrame = view.findViewById<View>(R.id.TestSuite_StatusFrame)
        // On tablets the close and back buttons are hidden, and the header is shifted right to
        // fill the space they took up.
        if (isTablet) {
            val closeButton = statisFrame.findViewById<View>(R.id.TestSuite_CloseImageButton)
            closeButton.visibility = View.GONE
            val infoButton = statisFrame.findViewById<View>(R.id.back)
            infoButton.visibility = View.GONE
            val header = statisFrame.findViewById<TextView>(R.id.TestSuite_StatusMediationHeader)
            val layoutParams = header.layoutParams as RelativeLayout.LayoutParams
            val shiftByDp = 20
            val unit = TypedValue.COMPLEX_UNIT_DIP
            val value = shiftByDp.toFloat()
            val metrics = context.resources.displayMetrics
            // Converts 20 dp to whole pixels using the screen density; at a density of 2.0 this
            // gives 40 px.
            val shiftByPx = TypedValue.applyDimension(unit, value, metrics).toInt()
            // marginStart exists only from API 17, so leftMargin is also set on the next line to
            // cover older devices.
            if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.marginStart = shiftByPx
            }
            layoutParams.leftMargin = shiftByPx
            @Suppress("DEPRECATION")
            statisFrame.minimumHeight =
                statisFrame.resources.getDimension(R.dimen.fb_ts_main_screen_entries_height).toInt()
        }
        // These views are looked up from the root view rather than from statisFrame, so the IDs
        // only have to be unique within the whole layout.
        val statusIcon = view.findViewById<ImageView>(R.id.TestSuite_StatusIcon)
        val summaryLabel = view.findViewById<TextView>(R.id.TestSuite_MediationSummaryLabel)
        val title = view.findViewById<TextView>(R.id.TestSuite_TitleLabel)
        val header = view.findViewById<TextView>(R.id.TestSuite_StatusMediationHeader)
        val infoButton = view.findViewById<ImageView>(R.id.back)
        val closeButton = view.findViewById<ImageView>(R.id.TestSuite_CloseImageButton)

        val mediationAnalysis =
            FairBidInternal.AnalyticsRegistry.mediationAnalyzer().mediationAnalysis
        // With no analysis there is nothing to count, so the labels and background keep whatever
        // the layout inflated them with.
        if (mediationAnalysis == null) {
            Logger.warn("MediationOverviewStatusView - unable to set up the view correctly: mediation analysis is null")
            return
        }
        val startupIssuesCount = countMediationIssues(mediationAnalysis)

        val pluginVersion: String? = FairBid.getSdkPluginVersion()
        // A null or empty plugin version counts as a problem on its own, even when no mediation
        // issues are found.
        val hasPluginIssues = pluginVersion.isNullOrEmpty()

        // Either kind of problem selects the sad styling. The tablet background is a drawable,
        // while the phone background is a plain colour resource.
        if (startupIssuesCount > 0 || hasPluginIssues) {
            @Suppress("DEPRECATION")
            statisFrame.setBackgroundResource(if (isTablet) R.drawable.fb_ts_sad else R.color.fb_ts_sad_background)
            statusIcon.setImageResource(R.drawable.fb_ic_smiley_sad)
            title.setText(R.string.fb_ts_mediation_status_sad)
            val summaryStatusId =
                if (isTablet) R.string.fb_ts_mediation_summary_sad_main_screen_hint else R.string.fb_ts_mediation_summary_sad
            var newText = ""
            var hintText = ""
            // The plugin message comes first and is followed by a blank line. If there are plugin
            // issues but no startup issues, the label shows only that message with its trailing
            // newlines.
            if (hasPluginIssues) {
                hintText = hintText.plus("${context.getString(R.string.fb_ts_plugin_issues_found)}\n\n")
            }
            if (startupIssuesCount > 0) {
                // The summary string is formatted with the issue count and the number of relevant
                // networks, for example 2 and 5.
                newText = context.getString(summaryStatusId, startupIssuesCount, mediationAnalysis.relevantNetworks.size)
                hintText = hintText.plus(newText)
            }
            summaryLabel.text = hintText

            val strokeColor = ResourcesCompat.getColor(view.resources, R.color.fb_ts_sad_stroke, null)
            // In the sad state, all three text views and both icon buttons share one stroke
            // colour, so the header and buttons match the title.
            sequenceOf(title, summaryLabel, header).forEach { v ->
                v.setTextColor(strokeColor)
            }
            sequenceOf(infoButton, closeButton).forEach {v ->
                v.setColorFilter(strokeColor)
            }
        } else {
            @Suppress("DEPRECATION")
            statisFrame.setBackgroundResource(if (isTablet) R.drawable.fb_ts_happy else R.color.fb_ts_happy)
            statusIcon.setImageResource(R.drawable.fb_ic_smiley_happy)
            title.setText(R.string.fb_ts_mediation_status_happy)
            summaryLabel.setText(R.string.fb_ts_mediation_summary_happy)
        }

    }

    /**
     * Applies only the tablet adjustments: the placements background, hidden close and back
     * buttons, a 20 dp header shift and the minimum entry height. On phones the view is left
     * untouched.
     */
    fun stylePlacementsView(view: View, isTablet: Boolean) {
        if (isTablet) {
            @Suppress("DEPRECATION")
            val placementsView = view.findViewById<View>(R.id.TestSuite_Placements)
            placementsView.setBackgroundResource(R.drawable.fb_ts_placements)
            val header = placementsView.findViewById<View>(R.id.TestSuite_CloseImageButton)
            header.visibility = View.GONE
            val info = placementsView.findViewById<View>(R.id.back)
            info.visibility = View.GONE

            val placementsHeader = placementsView.findViewById<TextView>(R.id.placements_header)
            val layoutParams = placementsHeader.layoutParams as RelativeLayout.LayoutParams
            val shiftByDp = 20
            val unit = TypedValue.COMPLEX_UNIT_DIP
            val value = shiftByDp.toFloat()
            val metrics = placementsHeader.context.resources.displayMetrics
            val shiftByPx = TypedValue.applyDimension(unit, value, metrics).toInt()
            if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.marginStart = shiftByPx
            }
            layoutParams.leftMargin = shiftByPx
            @Suppress("DEPRECATION")
            placementsView.minimumHeight =
                placementsView.resources.getDimension(R.dimen.fb_ts_main_screen_entries_height).toInt()
        }
    }


    /**
     * Walks the relevant networks once and adds one for each network that meets the condition. It
     * then applies the AdMob/GAM adjustment, so four counted networks with exactly one enabled but
     * unsupported AdMob or GAM network return 3.
     */
    internal fun countMediationIssues(result: MediationAnalysisResult): Int {
        var startupIssuesCount = 0

        // Count startup issues
        for (networkAdapterStatus in result.relevantNetworks) {
            if (!networkAdapterStatus.isReadyToStart() || networkAdapterStatus.hasMissingPermissions() || networkAdapterStatus.shouldUpdateSDKVersion) {
                startupIssuesCount++
            }
        }
        // Counts relevant networks whose network is ADMOB or GAM and which are enabled but not
        // supported.
        val mobileUnsupportedFoundCount = result.relevantNetworks
            .filter { setOf(Network.ADMOB, Network.GAM).contains(it.network) }
            .filter { it.isEnabled && !it.isSupportedNetwork }
            .count()
        // A single enabled but unsupported AdMob/GAM network is not counted as an issue
        if (mobileUnsupportedFoundCount == 1) {
            startupIssuesCount--
        }

        return startupIssuesCount
    }
}
