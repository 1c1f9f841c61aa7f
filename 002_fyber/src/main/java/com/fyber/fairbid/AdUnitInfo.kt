/*
 * Immutable description of one ad unit, with its network instances grouped into three lists.
 */
package com.fyber.fairbid

data class AdUnitInfo(
    val adUnitId: Int,
    val name: String,
    val waterfallInstances: List<NetworkInstanceInfo>,
    val programmaticInstances: List<NetworkInstanceInfo>,
    val nonTraditionalInstances: List<NetworkInstanceInfo>
) {
    /**
     * Computed once, for example 42 gives "42", and left out of equals, hashCode and copy.
     */
    val idString: String = adUnitId.toString()

    override fun toString(): String =
        "TestSuiteAdUnit(id=$adUnitId, name=$name, waterfallInstances=$waterfallInstances, " +
            "programmaticInstances=$programmaticInstances, nonTraditionalInstances=$nonTraditionalInstances)"
}
