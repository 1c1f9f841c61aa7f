/*
 * A frequency limit from the configuration: at most adsQuantity impressions within the last
 * `seconds` seconds, counted for a placement (level 0), an ad unit (level 1) or a waterfall entry
 * (level 2) with the given id.
 */
package com.fyber.fairbid

class FrequencyRule(
    val adsQuantity: Int,
    val seconds: Int,
    val level: Int
) : CappingRule {
    override fun isCapped(id: Int, impressionsStore: ImpressionsStore): Boolean =
        impressionsStore.countImpressions(level, id, seconds) >= adsQuantity
}
