/*
 * Formats a titled tree of network models as text preceded by a newline, with one node per network
 * holding its instance id and, unless the network is non-traditional, its pricing value.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel

internal object NetworkDetailsFormatter {

    @JvmStatic
    fun buildNetworkDetails(
        title: String,
        networks: List<NetworkModel>?,
        showNoneIfEmpty: Boolean,
    ): String = networks?.takeIf {
        // A null list is treated like an empty one: both fall through to the elvis branch.
        it.isNotEmpty()
    }?.run {
        buildString {
            append("\n")
            append(
                NetworkDetailsNode(
                    node = title,
                    children = this@run.map { network ->
                        val lazy = BenchmarkLogger.lazyBenchmark
                        NetworkDetailsNode(
                            node = "Network name: ${network.name}",
                            children = buildList(capacity = 2) {
                                add(
                                    NetworkDetailsNode(
                                        node = "instance id: ${network.instanceId}",
                                        children = emptyList(),
                                    )
                                )
                                if (network.networkType != NetworkType.NON_TRADITIONAL) {
                                    add(
                                        NetworkDetailsNode(
                                            node = "pricing value: ${network.pricingValue}",
                                            children = emptyList(),
                                        )
                                    )
                                }
                            },
                        )
                    },
                ).toTreeString()
            )
        }
    }
        ?: if (showNoneIfEmpty) {
            buildString {
                append("\n")
                append(
                    NetworkDetailsNode(
                        node = title,
                        children = listOf(
                            NetworkDetailsNode(
                                node = "None",
                                children = emptyList(),
                            )
                        ),
                    ).toTreeString()
                )
            }
        } else {
            ""
        }
}

/**
 * A node of the network details tree.
 */
typealias NetworkDetailsNode = TreeNode
