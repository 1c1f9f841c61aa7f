/*
 * Defines the contract every mediation network adapter meets: identity and version details,
 * credential and placement capabilities, consent and mute settings, startup through onInit, which
 * may throw AdapterException, and onStart, ad loading, and test mode. onStart reports its outcome
 * through a NetworkAdapterStartListener rather than a return value. load returns a SettableFuture
 * whose result may be null.
 */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.AdapterDisabledReason
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

interface INetworkAdapter {
    fun isOnBoard(): Boolean

    fun areCredentialsAvailable(adapterConfiguration: AdapterConfiguration): Boolean

    val credentialsInfo: List<String>

    val adapterDisabledReason: AdapterDisabledReason?

    val network: Network

    val version: String

    val minimumSupportedVersion: String

    val iconResource: Int

    val instanceNameText: Int?

    val allAdTypeCapabilities: List<PlacementType>

    val isMRECSupported: Boolean

    val activities: List<String>

    val permissions: List<String>

    fun setGdprConsent(consentGiven: Boolean?)

    @Throws(AdapterException::class)
    fun onInit(adapterConfiguration: AdapterConfiguration, isAdvertisingIdDisabled: Boolean)

    fun onStart(adapterConfiguration: AdapterConfiguration, startListener: NetworkAdapterStartListener)

    fun muteAdsOnStart(muteAds: Boolean)

    // Load method
    fun load(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult>

    // Test Mode methods
    val hasTestMode: Boolean

    val testModeInfo: TestModeInfo?

    fun setTestMode(enabled: Boolean)

    fun setPersonalizedAdsConsent(consent: Boolean)
}
