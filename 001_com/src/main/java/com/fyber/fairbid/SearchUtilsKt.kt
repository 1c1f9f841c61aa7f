/*
 * Matches a search query, ignoring case, against a placement's id, name and extra data and against
 * each network ad unit's name and id.
 */
package com.fyber.fairbid

fun TestSuitePlacement.containsText(text: String): Boolean {
    return sequenceOf(placementId, placementName.toString(), extraData.toString()) // text fields of the placement
        .plus(
            networkAdUnits.asSequence()
                .flatMap { listOf(it.networkName, it.adUnitId) } // Flattened text fields of the network ad units
        )
        .any { it.contains(text, ignoreCase = true) } // Searches for the query among all of them
}
