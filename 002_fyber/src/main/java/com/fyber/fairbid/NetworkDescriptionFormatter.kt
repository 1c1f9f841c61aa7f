/*
 * Renders a titled debug tree that lists each network's name, its instance id and, unless its rank
 * type is 4, its pricing value, and returns it with a leading newline.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.display.NetworkModel

internal fun describeNetworks(title: String, networks: List<NetworkModel>?, showIfEmpty: Boolean): String {

    // Null and empty lists are treated alike: with showIfEmpty the tree shows a single None node,
    // and otherwise the result is an empty string.
    val filtered = networks?.takeIf { it.isNotEmpty() }

    val mainTitle = if (filtered != null) {
        val networksString = filtered.map { network ->

            val properties = buildList {
                this += DebugTreeFormatter.TreeNode("instance id: " + network.instanceId, emptyList())

                if (network.rankType != 4) {
                    this += DebugTreeFormatter.TreeNode("pricing value: " + network.pricingValue, emptyList())
                }
            }

            DebugTreeFormatter.TreeNode("Network name: ${network.name}", properties)
        }

        DebugTreeFormatter.TreeNode(title, networksString)

    } else if (showIfEmpty) {
        DebugTreeFormatter.TreeNode(title, listOf(
            DebugTreeFormatter.TreeNode("None", emptyList())
        ))
    } else {
        null
    }

    return mainTitle?.render()?.let { "\n$it" } ?: ""
}
