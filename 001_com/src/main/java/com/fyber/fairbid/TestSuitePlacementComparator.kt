/*
 * Orders test-suite placements by name, ignoring case; Locale.US keeps the order the same whatever
 * the device locale.
 */
package com.fyber.fairbid

import java.util.Comparator
import java.util.Locale

class TestSuitePlacementComparator :
    Comparator<TestSuitePlacement> {
    override fun compare(o1: TestSuitePlacement, o2: TestSuitePlacement): Int {
        return compareValues(
            o1.name.lowercase(Locale.US),
            o2.name.lowercase(Locale.US)
        )
    }
}
