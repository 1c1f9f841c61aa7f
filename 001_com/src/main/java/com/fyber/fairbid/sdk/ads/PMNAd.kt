/*
 * Holds one programmatic ad's markup, price and format.
 */
package com.fyber.fairbid.sdk.ads

import com.fyber.fairbid.AdFormFactor

/**
 * Programmatic ad representation
 */
data class PMNAd(
    val pmnId: String,
    val markup: String,
    val price: Double,
    val formFactor: AdFormFactor
) {
    /**
     * Empty; a hook for companion extensions.
     */
    companion object
}
