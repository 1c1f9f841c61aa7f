/*
 * Builds the ImpressionData reported for a shown ad from the network result, the price and the
 * session tracker. Price accuracy is chosen from the price and the network type. A result with no
 * network adapter yields ImpressionDataUnavailable for the placement type instead. The country
 * comes from the application context when one is available.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.sdk.session.UserSessionTracker

object ImpressionDataFactory {

    fun createImpressionData(
        impressionState: NetworkResult,
        price: Double,
        userSessionTracker: UserSessionTracker
    ): ImpressionData {
        val networkModel = impressionState.networkModel

        val networkType = networkModel.networkType

        // Branch order matters: a price of 0.0 gives UNDISCLOSED even for traditional mediation. A
        // price of 1.5 gives PREDICTED for traditional mediation and PROGRAMMATIC for any other
        // type.
        val priceAccuracy = when {
            price == 0.0 -> ImpressionData.PriceAccuracy.UNDISCLOSED
            networkType == NetworkType.TRADITIONAL_MEDIATION -> ImpressionData.PriceAccuracy.PREDICTED
            else -> ImpressionData.PriceAccuracy.PROGRAMMATIC
        }

        val adId = networkModel.adType

        // The fallback returns early, so none of the values below are read for a result without an
        // adapter.
        val networkAdapter = impressionState.networkAdapter
            ?: return run {
                Logger.warn("ImpressionDataInternal - the network result is incorrect: it's missing network adapter. Falling back to ImpressionDataUnavailable…")

                ImpressionDataUnavailable.create(adId.placementType)
            }

        val demandSource = impressionState.demandSource

        val networkName = networkAdapter.marketingName

        val sdkVersion = networkAdapter.marketingVersion

        // Only the first two network types carry an instance id
        val instanceId = when (networkType.ordinal) {
            0, 1 -> networkModel.instanceId
            else -> null
        }

        val impressionId = impressionState.impressionId

        val advertiserDomain = impressionState.advertiserDomain

        val creativeId = impressionState.creativeId

        val campaignId = impressionState.campaignId

        val adType = adId.placementType

        // The impression count is looked up by the network model's ad type in the current session.
        val impressionsCount = userSessionTracker.currentSession.impressionsFor(adId)

        val impressionDepth = networkModel.impressionDepth.toString()

        val context = FairBidInternal.instance.contextReference.applicationContext

        // A null context or an empty ISO code gives a null country; otherwise the code is
        // upper-cased, so "us" becomes "US".
        val country = context?.let { Utils.getCountryIso(it) }
            ?.takeIf { it.isNotEmpty() }
            ?.uppercase()

        return ImpressionDataInternal(
            price,
            priceAccuracy,
            demandSource,
            networkName,
            sdkVersion,
            instanceId,
            adType,
            country,
            impressionId,
            advertiserDomain,
            creativeId,
            campaignId,
            impressionsCount,
            impressionDepth
        )
    }
}
