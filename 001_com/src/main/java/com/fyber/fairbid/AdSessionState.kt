/*
 * Immutable holder for one row of the Test Suite network status screen: the check, its title and
 * icon resources, its outcome and an optional detail text, shown when hasDetails is set.
 */
package com.fyber.fairbid

class AdSessionState(
    val type: AdFormatType,
    val titleResId: Int,
    val iconResId: Int,
    val state: AdStateType,
    val hasDetails: Boolean = false,
    val details: String? = null,
) {
    val flags: Int = 0
}
