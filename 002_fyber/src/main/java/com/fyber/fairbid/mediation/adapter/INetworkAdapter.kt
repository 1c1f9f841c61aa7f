/*
 * Contract for a mediated ad network adapter. It reports availability, credentials, version, icon
 * and capability metadata, and accepts consent, mute and test-mode settings. Setup goes through
 * onInit, which may throw AdapterException, and onStart, which reports its outcome through
 * NetworkAdapterStartListener. load returns a future for a fetch.
 */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal interface INetworkAdapter {

    val isOnBoard: Boolean

    fun areCredentialsAvailable(adapterConfiguration: AdapterConfiguration): Boolean

    fun getCredentialsInfo(): List<String>

    fun getAdapterDisabledReason(): AdapterDisabledReason?

    val network: Network

    fun getVersion(): String

    fun getMinimumSupportedVersion(): String

    val iconResource: Int

    fun getInstanceNameText(): Int?

    fun getAllAdTypeCapabilities(): List<PlacementType>

    val isMRECSupported: Boolean

    val activities: List<String>

    val permissions: List<String>

    /**
     * The nullable argument lets callers pass a consent state that is neither given nor refused.
     */
    fun setGdprConsent(consentGiven: Boolean?)

    @Throws(AdapterException::class)
    fun onInit(adapterConfiguration: AdapterConfiguration, isAdvertisingIdDisabled: Boolean)

    // Start receives registration listener that can be used to report start result
    fun onStart(adapterConfiguration: AdapterConfiguration, startListener: NetworkAdapterStartListener)

    fun muteAdsOnStart(muteAds: Boolean)

    fun load(fetchOptions : FetchOptions): SettableFuture<DisplayableFetchResult>

    val hasTestMode: Boolean

    /**
     * The result is nullable, so callers must handle null separately from the hasTestMode flag.
     */
    fun getTestModeInfo(): TestModeInfo?

    fun setTestMode(enabled: Boolean)

    fun setPersonalizedAdsConsent(consent: Boolean)
}
