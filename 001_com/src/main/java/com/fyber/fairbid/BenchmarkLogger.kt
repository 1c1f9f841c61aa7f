/*
 * Builds text for benchmark logging. Request, network result and duration sections come back as
 * TreeNode trees, and formatBox frames text inside a box-drawing border. lazyBenchmark tells
 * whether the FairBidBenchmark log tag is enabled at verbose level. Timestamps are formatted as
 * hours, minutes, seconds and milliseconds.
 */
package com.fyber.fairbid

import android.util.Log
import android.view.Gravity

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.time.DurationUnit
import kotlin.time.toDuration

object BenchmarkLogger {

    /**
     * Lazy, so Log.isLoggable runs once on first access, after BENCHMARK_FLAG has been
     * initialized.
     */
    internal val lazyBenchmark = lazy { Log.isLoggable(BENCHMARK_FLAG, Log.VERBOSE) }

    internal fun formatBox(topText: String?, bottomText: String?): String {
        val top = topText?.replace("\t", "  ") ?: ""
        val bottom = bottomText?.replace("\t", "  ") ?: ""

        // Tabs become two spaces first, so character counts match the printed width; the border is
        // the longest line plus 2, so a longest line of 4 gives a width of 6.
        val maxWidth = maxOf(
            top.lines().maxOfOrNull { it.length } ?: 0,
            bottom.lines().maxOfOrNull { it.length } ?: 0
        ) + 2

        // Each line is padded to maxWidth - 1 after the leading space, so the inner width of every
        // row equals the border width.
        fun String.padLines(): String {
            return lines().joinToString("\n") {
                "┃ " + it.padEnd(maxWidth - 1) + "┃"
            }
        }

        return buildString {
            append("┏").append("━".repeat(maxWidth)).appendLine("┓")

            // The divider appears only when there is top text, and blank sections are skipped, so
            // two nulls give an empty box with just two borders.
            if (top.isNotBlank()) {
                appendLine(top.padLines())
                append("┠").append("─".repeat(maxWidth)).appendLine("┨")
            }

            if (bottom.isNotBlank()) {
                appendLine(bottom.padLines())
            }

            append("┗").append("━".repeat(maxWidth)).append("┛")
        }
    }

    /**
     * A null request yields a Request node with a single placeholder child instead of details.
     */
    internal fun MediationRequest?.requestSection(): TreeNode {
        val children = buildList {
            if (this@requestSection != null) {
                add(TreeNode("Mediation session id: $mediationSessionId", emptyList()))
                add(TreeNode("Is auto-request: $isAutoRequest", emptyList()))
                add(TreeNode("Is testsuite request: $isTestSuiteRequest", emptyList()))
                // Banner details are added only for banner requests; missing banner options give a
                // placeholder node.
                if (adType == Constants.AdType.BANNER) {
                    add(
                        TreeNode(
                            "Banner",
                            children = buildList {
                                add(TreeNode("Is refresh: $isRefresh", emptyList()))
                                add(
                                    internalBannerOptions?.let { opts ->
                                        TreeNode(
                                            "Options:",
                                            buildList {
                                                add(
                                                    TreeNode(
                                                        when {
                                                            // A user container takes precedence over the
                                                            // position, and any position other than top or
                                                            // bottom falls back to the catch-all label.
                                                            opts.container != null -> "User managed view"
                                                            opts.position == Gravity.TOP -> "Shown at the top"
                                                            opts.position == Gravity.BOTTOM -> "Shown at the bottom"
                                                            else -> "No idea"
                                                        },
                                                        emptyList()
                                                    )
                                                )
                                                // Any size other than SMART is labelled MREC.
                                                add(
                                                    TreeNode(
                                                        if (opts.bannerSize == BannerSize.SMART) "SMART" else "MREC",
                                                        emptyList()
                                                    )
                                                )
                                                add(
                                                    TreeNode(
                                                        if (opts.isAdaptive) "Adaptive" else "Non adaptive",
                                                        emptyList()
                                                    )
                                                )
                                                add(TreeNode("Refresh mode - ${opts.refreshMode}", emptyList()))
                                            }
                                        )
                                    } ?: TreeNode("Options: No banner options", emptyList())
                                )
                            })
                    )
                }
            } else {
                add(TreeNode("No mediation request", emptyList()))
            }
        }

        return TreeNode("Request", children)
    }

    internal fun NetworkResult.networkResultSection(): TreeNode {
        val children = buildList {
            add(TreeNode("instance id: ${networkModel.instanceId}", emptyList()))
            add(TreeNode("pricing value: $pricingValue", emptyList()))
            val fetchFailure = fetchResult.fetchFailure
            // The fetch line is left out only when the failure type is NOT_YET_REQUESTED; a
            // success shows Fill, and other failures show their string form.
            if (fetchResult.isSuccess || fetchFailure?.errorType != RequestFailure.NOT_YET_REQUESTED) {
                val result = if (fetchResult.isSuccess) "Fill" else "${fetchResult.fetchFailure}"
                add(TreeNode("fetch result: $result", emptyList()))
            }
        }

        // The node title is the network name, with instance id, pricing and fetch result as its
        // children.
        return TreeNode("Network name: ${networkModel.name}", children)
    }

    @JvmName("formatTimestampOf")
    internal fun formatTimestamp(timestamp: Long): String = timestamp.formatTimestamp()

    internal fun Long.formatTimestamp(): String {
        val localLocale = Locale.ENGLISH
        // The value is formatted as a date in the default time zone, and under one hour the hour
        // field is forced to 00; for example, 90500 gives 00:01:30.500 in a whole-hour zone.
        return if (this >= TimeUnit.HOURS.toMillis(1L)) {
            String.format(
                localLocale,
                "%1\$tH:%1\$tM:%1\$tS.%1\$tL",
                this
            )
        } else {
            String.format(
                localLocale,
                "00:%1\$tM:%1\$tS.%1\$tL",
                this
            )
        }
    }

    internal fun durationSection(
        description: String,
        startMillis: Long,
        endMillis: Long
    ): TreeNode {
        val children = buildList {
            add(TreeNode("Start time: - ${startMillis.formatTimestamp()}", emptyList()))
            add(TreeNode("End time: - ${endMillis.formatTimestamp()}", emptyList()))
            // The difference is printed as a Kotlin Duration, so 1500 ms shows as 1.5s.
            add(TreeNode("Duration - ${(endMillis - startMillis).toDuration(DurationUnit.MILLISECONDS)}", emptyList()))
        }

        return TreeNode(description, children)
    }

    private val BENCHMARK_FLAG = "FairBidBenchmark"
}
