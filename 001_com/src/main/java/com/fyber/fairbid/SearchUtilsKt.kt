/*
 * Matches a search query, ignoring case, against a placement's id, name and ad type and against
 * each of its ad units' name and id.
 */
package com.fyber.fairbid

fun TestSuitePlacement.containsText(text: String): Boolean {
    return sequenceOf(idString, name, adType.toString()) // text fields of the placement
        .plus(
            adUnits.asSequence()
                .flatMap { listOf(it.name, it.idString) } // Flattened text fields of the ad units
        )
        .any { it.contains(text, ignoreCase = true) } // Searches for the query among all of them
}
