/*
 * The outcome of fetching one network model for a mediation request: the fetch result, the model
 * and its adapter, the request id, and the prices and creative details the fill came with. Built
 * through its Builder.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

/**
 * Built only through Builder.build. The builder's values are copied at that moment, so setting
 * them afterwards leaves an already built result unchanged.
 */
class NetworkResult private constructor(builder: Builder) {
    val fetchResult: FetchResult = builder.fetchResult
    val networkModel: NetworkModel = builder.networkModel
    val networkAdapter: NetworkAdapter? = builder.networkAdapter
    val requestId: String? = builder.requestId
    /**
     * Both stay 0.0 when the builder never set them.
     */
    val cpm: Double = builder.cpm
    val pricingValue: Double = builder.pricingValue
    val demandSource: String? = builder.demandSource
    val impressionId: String? = builder.impressionId
    val advertiserDomain: String? = builder.advertiserDomain
    val creativeId: String? = builder.creativeId
    val campaignId: String? = builder.campaignId

    /**
     * Only some fields are printed. The prices other than pricingValue and the creative details
     * are left out.
     */
    override fun toString(): String =
        "NetworkResult{network=${networkModel.name}, instance=${networkModel.instanceId}, " +
            "success=${fetchResult.isSuccess}, pricingValue=$pricingValue, demandSource=$demandSource}"

    /**
     * The four constructor arguments are required for every result. The fields below are optional.
     */
    class Builder(
        internal val fetchResult: FetchResult,
        internal val networkModel: NetworkModel,
        internal val networkAdapter: NetworkAdapter?,
        internal val requestId: String?
    ) {
        internal var cpm = 0.0
        internal var pricingValue = 0.0
        internal var demandSource: String? = null
        internal var impressionId: String? = null
        internal var advertiserDomain: String? = null
        internal var creativeId: String? = null
        internal var campaignId: String? = null

        /**
         * Each setter returns the builder, so calls chain, as in Builder(result, model, adapter,
         * id).setCpm(1.5).setPricingValue(1.2).build().
         */
        fun setCpm(cpm: Double) = apply { this.cpm = cpm }
        fun setPricingValue(pricingValue: Double) = apply { this.pricingValue = pricingValue }
        fun setDemandSource(demandSource: String?) = apply { this.demandSource = demandSource }
        fun setImpressionId(impressionId: String?) = apply { this.impressionId = impressionId }
        fun setAdvertiserDomain(advertiserDomain: String?) = apply { this.advertiserDomain = advertiserDomain }
        fun setCreativeId(creativeId: String?) = apply { this.creativeId = creativeId }
        fun setCampaignId(campaignId: String?) = apply { this.campaignId = campaignId }

        /**
         * Each call makes a new snapshot, so one builder can produce several results as it
         * changes.
         */
        fun build(): NetworkResult = NetworkResult(this)
    }
}
