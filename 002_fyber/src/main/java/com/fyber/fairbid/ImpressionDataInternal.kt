/*
 * Builds the impression record for a shown ad from a network result, the summed CPM floor and the
 * user session. The factory picks a price accuracy from the floor and the network type, reads the
 * rendering SDK name and version from the adapter, looks up the device country, and counts session
 * impressions for the ad type. A result without an adapter yields an ImpressionDataUnavailable
 * instead. The class itself only holds these values, with currency fixed and requestId derived
 * from impressionId.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.Locale

internal class ImpressionDataInternal(
    override val netPayout: Double,
    override val priceAccuracy: ImpressionData.PriceAccuracy,
    override val demandSource: String?,
    override val renderingSdk: String,
    override val renderingSdkVersion: String?,
    override val networkInstanceId: String?,
    override val placementType: PlacementType,
    override val countryCode: String?,
    override val impressionId: String?,
    override val advertiserDomain: String?,
    override val creativeId: String?,
    override val campaignId: String?,
    override val impressionDepth: Int,
    override val variantId: String,
) : ImpressionData {
    /**
     * Mirrors impressionId, so both report the same value, including null.
     */
    override val requestId: String?
        get() = impressionId

    /**
     * Fixed for every record, whatever network served the ad.
     */
    override val currency: String
        get() = "USD"

    /**
     * Holds no state; one shared instance lives in the companion object.
     */
    internal class ImpressionDataFactory {

        fun create(
            result: NetworkResult,
            totalCpmFloor: Double,
            userSessionTracker: UserSessionTracker
        ): ImpressionData {
            val nm = result.networkModel

            // Order matters here. A zero floor reports UNDISCLOSED even for traditional mediation,
            // and only a non-zero floor lets the network type choose PREDICTED or PROGRAMMATIC.
            val priceAccuracy = when {
                // For example, a floor of 0.0 gives UNDISCLOSED for any network, while a floor of
                // 1.5 gives PREDICTED for TRADITIONAL_MEDIATION and PROGRAMMATIC for every other
                // type.
                totalCpmFloor == 0.0 ->
                    ImpressionData.PriceAccuracy.UNDISCLOSED

                nm.networkType == NetworkType.TRADITIONAL_MEDIATION ->
                    ImpressionData.PriceAccuracy.PREDICTED

                else ->
                    ImpressionData.PriceAccuracy.PROGRAMMATIC
            }
            val adType = nm.adType
            val networkAdapter = result.networkAdapter

            // Without an adapter there is no SDK name or version to report, so the method logs a
            // warning and returns a placeholder that keeps only the placement type.
            if (networkAdapter == null) {
                Logger.warn("ImpressionDataInternal - the network result is incorrect: it's missing network adapter. Falling back to ImpressionDataUnavailable…")
                return ImpressionDataUnavailable(adType.placementType, 0, null, "0")
            }

            val demandSource = result.demandSource

            val renderingSdk = networkAdapter.marketingName
            val renderingSdkVersion = networkAdapter.marketingVersion

            // ordinal follows the declaration order of NetworkType, so reordering that enum
            // changes which types report an instance id below.
            val pricingTypeIndex = nm.networkType.ordinal

            // The instance id is only reported for the first two network types
            val networkInstanceId = when (pricingTypeIndex) {
                0, 1 ->
                    nm.instanceId

                else ->
                    null
            }

            val placementType = adType.placementType

            val applicationContext: Context? =
                FairBidInternal.contextReference.applicationContext
            // The country is looked up only when an application context exists. A missing context
            // and a null or empty ISO code both give a null countryCode; otherwise Locale.ROOT
            // upper-cases it, so "de" becomes "DE" whatever the device language.
            val countryIso = if (applicationContext != null) Utils.getCountryIso(applicationContext) else null
            val countryCode = if (countryIso.isNullOrEmpty()) null else countryIso.uppercase(Locale.ROOT)

            // netPayout is the CPM floor passed in, not a price read from the result.
            // impressionDepth is the current session's impression count for this ad type at the
            // moment of creation.
            return ImpressionDataInternal(
                netPayout = totalCpmFloor,
                priceAccuracy = priceAccuracy,
                demandSource = demandSource,
                renderingSdk = renderingSdk,
                renderingSdkVersion = renderingSdkVersion,
                networkInstanceId = networkInstanceId,
                placementType = placementType,
                countryCode = countryCode,
                impressionId = result.impressionId,
                advertiserDomain = result.advertiserDomain,
                creativeId = result.creativeId,
                campaignId = result.campaignId,
                impressionDepth = userSessionTracker.currentSession.impressionsFor(adType),
                variantId = nm.impressionDepth.toString()
            )
        }
    }

    /**
     * jsonString is not declared in this class, so it comes from the ImpressionData supertype. It
     * is the only value in this string that the class does not define.
     */
    override fun toString(): String {
        return "ImpressionDataInternal{" +
                "netPayout=" + netPayout +
                ", currency='" + currency + '\'' +
                ", priceAccuracy=" + priceAccuracy +
                ", demandSource='" + demandSource + '\'' +
                ", renderingSdk='" + renderingSdk + '\'' +
                ", renderingSdkVersion='" + renderingSdkVersion + '\'' +
                ", networkInstanceId='" + networkInstanceId + '\'' +
                ", placementType=" + placementType +
                ", countryCode='" + countryCode + '\'' +
                ", impressionId='" + impressionId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", advertiserDomain='" + advertiserDomain + '\'' +
                ", creativeId='" + creativeId + '\'' +
                ", campaignId='" + campaignId + '\'' +
                ", impressionDepth=" + impressionDepth +
                ", variantId='" + variantId + '\'' +
                ", jsonString='" + jsonString + '\'' +
                '}'
    }

    companion object {
        /**
         * A single factory shared by all callers; it holds no state, so sharing it needs no
         * locking.
         */
        val factory = ImpressionDataFactory()
    }
}
