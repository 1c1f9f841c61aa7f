/*
 * A frequency limit on a placement, ad unit or network instance: whether the entry with the given
 * id has reached its limit according to the recorded impressions.
 */
package com.fyber.fairbid

interface CappingRule {
    fun isCapped(id: Int, impressionsStore: ImpressionsStore): Boolean
}
