package com.fyber.fairbid

import com.fyber.fairbid.internal.Constants

/**
 * Describes one placement shown in the test suite: its name, numeric id, ad type, ad units
 * and whether it is an MREC.
 */
data class TestSuitePlacement(
    val name: String,
    val id: Int,
    val adType: Constants.AdType,
    val adUnits: List<TestSuiteAdUnit>,
    val isMrec: Boolean
) {
    /**
     * Computed once at construction; because id is a val it always matches, so 42 gives "42".
     */
    val idString: String = id.toString()
}
