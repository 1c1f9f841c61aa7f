/*
 * One ad unit of a Test Suite placement: its id and name and its network instances, split into the
 * waterfall instances, the programmatic instances (with the marketplace entry) and the
 * non-traditional instances.
 */
package com.fyber.fairbid

data class TestSuiteAdUnit(
    val id: Int,
    val name: String,
    val waterfallInstances: List<TestSuiteNetworkInstance>,
    val programmaticInstances: List<TestSuiteNetworkInstance>,
    val nonTraditionalInstances: List<TestSuiteNetworkInstance>
) {
    /**
     * The id as text, the form in which screens pass the ad unit on.
     */
    val idString: String = id.toString()
}
