package com.fyber.fairbid

import java.util.Locale

/**
 * Case insensitive comparator for `AdUnits`, which will perform a comparison based on the `name`
 * of the `AdUnit`.
 */
class CaseInsensitiveComparator<T> : Comparator<Any?> {

    /**
     * Compare both `AdUnit`'s `name` values in lowercase to determine which one has higher value.
     */
    override fun compare(lhs: Any?, rhs: Any?): Int {
        // Both arguments must be AdUnit, or the cast throws. Locale.US keeps lowercasing the same
        // on every device locale, and names differing only in case compare as 0.
        val lhsName = (lhs as AdUnit).name.lowercase(Locale.US)
        val rhsName = (rhs as AdUnit).name.lowercase(Locale.US)
        return compareValues(lhsName, rhsName)
    }
}
