/*
 * Builds readable debug text for ad mediation. It produces text framed with box-drawing
 * characters, and labelled trees that describe a network result, a mediation request or a time
 * span. The node builders return nested TreeNode values, and render() turns them into indented
 * lines joined by branch connectors. drawBox and padBoxLines share one inner width, taken from the
 * longest title or content line. A log-level flag, read lazily, tells callers whether benchmark
 * output is enabled.
 */
package com.fyber.fairbid

import android.util.Log
import android.view.Gravity
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object DebugTreeFormatter {
    fun isBenchmarkEnabled() = benchmarkFlag.value
    /**
     * The lazy delegate calls Log.isLoggable only on the first isBenchmarkEnabled call, so later
     * changes to the tag's log level are not seen.
     */
    private val benchmarkFlag: Lazy<Boolean> = lazy {
        Log.isLoggable("FairBidBenchmark", Log.VERBOSE)
    }

    /**
     * Draws a border around [content], with optional [title]
     */
    fun drawBox(title: String?, content: String?): String {
        // Tabs are replaced with two spaces so each character counts as one column when line
        // lengths set the padding.
        val processedTitle = title?.replace("\t", "  ") ?: ""
        val processedContent = content?.replace("\t", "  ") ?: ""

        val titleMaxLine = processedTitle.lines().maxByOrNull { it.length }?.length ?: 0
        val contentMaxLine = processedContent.lines().maxByOrNull { it.length }?.length ?: 0

        // For example, a longest line "abc" gives width 5. The borders get five heavy bars, and
        // each row is "┃ " plus the line padded to 4 characters plus "┃".
        val boxContentWidth = maxOf(titleMaxLine, contentMaxLine) + 2 // a space on each side

        return StringBuilder().apply {
            append("\u250F").append("\u2501".repeat(boxContentWidth)).append("\u2513\n")
            // A blank title or blank content skips its section. With both blank, only the top and
            // bottom borders remain, each 2 columns wide.
            if (processedTitle.isNotBlank()) {
                append(padBoxLines(boxContentWidth, processedTitle))

                append("\n")
                // This divider uses light bars with heavy-to-light junctions to split the title
                // rows from the content rows.
                append("\u2520").append("\u2500".repeat(boxContentWidth)).append("\u2528\n")
            }
            if (processedContent.isNotBlank()) {
                append(padBoxLines(boxContentWidth, processedContent))
                append("\n")
            }
            append("\u2517").append("\u2501".repeat(boxContentWidth)).append("\u251B")
        }.toString()
    }

    fun networkResultNode(networkResult: NetworkResult): TreeNode {
        return TreeNode(node = "Network name: ${networkResult.networkModel.name}", children = buildList(3) {
            add(TreeNode("instance id: ${networkResult.networkModel.instanceId}", children = emptyList()))
            add(TreeNode("pricing value: ${networkResult.pricingValue}", children = emptyList()))
            // The fetch line is left out only when the fetch did not succeed and its failure type
            // is NOT_YET_REQUESTED.
            if (networkResult.fetchResult.isSuccess || networkResult.fetchResult.fetchFailure?.errorType != RequestFailure.NOT_YET_REQUESTED) {
                add(TreeNode("fetch result: ${if (networkResult.fetchResult.isSuccess) "Fill" else networkResult.fetchResult.fetchFailure}", children = emptyList()))
            }
        })
    }

    fun mediationRequestNode(mediationRequest: MediationRequest?): TreeNode {
        return TreeNode(node = "Request", children = buildList {
            // A null request gets a single placeholder child. return@buildList leaves only the
            // builder lambda, so the "Request" node is still returned.
            if (mediationRequest == null) {
                add(TreeNode("No mediation request", children = emptyList()))
                return@buildList
            }

            add(TreeNode("Mediation session id: ${mediationRequest.mediationSessionId}", children = emptyList()))
            add(TreeNode("Is auto-request: ${mediationRequest.isAutoRequest}", children = emptyList()))
            add(TreeNode("Is testsuite request: ${mediationRequest.isTestSuiteRequest}", children = emptyList()))
            // Requests that are not banners stop after the session id, auto-request and test-suite
            // fields.
            if (mediationRequest.adType != Constants.AdType.BANNER) {
                return@buildList
            }
            add(TreeNode("Banner", children = buildList {
                add(TreeNode("Is refresh: ${mediationRequest.isRefresh}", children = emptyList()))
                val maybeBannerOptions = mediationRequest.internalBannerOptions
                if (maybeBannerOptions != null) {
                    add(TreeNode("Options:", children = buildList {
                        // A container is checked first, so a user-supplied view wins over any
                        // position. Positions other than TOP or BOTTOM fall to "No idea".
                        add(TreeNode(when {
                            maybeBannerOptions.container != null ->  "User managed view"
                            maybeBannerOptions.position == Gravity.TOP -> "Shown at the top"
                            maybeBannerOptions.position == Gravity.BOTTOM -> "Shown at the bottom"
                            else -> "No idea"
                        }, children = emptyList()))
                        // Any size other than SMART is printed as "MREC".
                        add(TreeNode(
                            if (maybeBannerOptions.bannerSize == BannerSize.SMART) "SMART" else "MREC",
                            children = emptyList()
                        ))
                        add(TreeNode(
                            if (maybeBannerOptions.isAdaptive) "Adaptive" else "Non adaptive",
                            children = emptyList()
                        ))

                        add(TreeNode("Refresh mode - ${maybeBannerOptions.refreshMode}", emptyList()))
                    }))
                } else {
                     add(TreeNode("Options: No banner options", emptyList()))
                }

                // For popup window that is used for Unity
                add(TreeNode("Is this using a popup window: ${Framework.framework == "unity3d"}", children = emptyList()))
            }))
        })
    }

    fun timingNode(title: String, start: Long, end: Long): TreeNode {
        return TreeNode(title, listOf(
            TreeNode("Start time: - ${formatTime(start)}", emptyList()),
            TreeNode("End time: - ${formatTime(end)}", emptyList()),
            TreeNode("Duration - ${(end - start).toDuration(DurationUnit.MILLISECONDS)}", emptyList()),
        ))
    }

    /**
     * The %t conversions read ms as epoch milliseconds in the default time zone. Values under one
     * hour get a literal "00" hour; in UTC, 90500 gives "00:01:30.500".
     */
    fun formatTime(ms: Long): String {
        return if (ms >= TimeUnit.HOURS.toMillis(1)) {
            String.format(Locale.ENGLISH, "%1\$tH:%1\$tM:%1\$tS.%1\$tL", ms)
        } else {
            String.format(Locale.ENGLISH, "00:%1\$tM:%1\$tS.%1\$tL", ms)
        }
    }

    private fun padBoxLines(boxContentWidth: Int, text: String): String {
        return buildString {
            text.lines().forEachIndexed { index, line ->
                if (index > 0) {
                    append("\n")
                }
                append("\u2503 ")
                // Shorter lines are padded with trailing spaces so every right border lines up
                // with the widest line.
                append(line.padEnd(boxContentWidth - 1))
                append("\u2503")
            }
        }
    }

    /**
     * As a fun interface, Callback can be created from a lambda through SAM conversion.
     */
    fun interface Callback {
        fun run()
    }

    data class TreeNode(val node: String, val children: List<TreeNode>) {
        /**
         * Each child is rendered recursively and its blank lines are dropped. Its first line gets
         * "├── ", or "└── " for the last child. Its other lines get "│   " so the rail continues,
         * or four spaces under the last child. For example, Request with children A and B, where B
         * holds C, renders as "Request", "├── A", "└── B", "    └── C".
         */
        fun render(): String {
            return StringBuilder(node).apply {
                children.forEachIndexed { index, treeNode ->
                    val rendered = treeNode.render()
                    val isLast = index == children.lastIndex
                    if (isLast) {
                        rendered.lineSequence().filterNot {
                            it.isBlank()
                        }.forEachIndexed { lineIndex, line ->
                            append("\n")
                            append(if (lineIndex == 0) line.prependIndent("└── ") else line.prependIndent("    "))
                        }
                    } else {
                        rendered.lineSequence().filterNot {
                            it.isBlank()
                        }.forEachIndexed { lineIndex, line ->
                            append("\n")
                            append(if (lineIndex == 0) line.prependIndent("├── ") else line.prependIndent("│   "))
                        }
                    }
                }
            }.toString()
        }
    }
}
