/*
 * Hands out one of two adapters that share the same Handler, each created lazily on first request
 * and reused afterwards. Mintegral, AppLovin and Pangle get SpecialNetworkAdapter; every other
 * marketing name gets DefaultNetworkAdapter.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.mediation.Network

internal class NetworkAdapterProvider(

    private val handler: Handler,
) {

    companion object {
        private fun createDefaultAdapter(adapterProvider: NetworkAdapterProvider) =
            DefaultNetworkAdapter(adapterProvider.handler)

        private fun createSpecialAdapter(adapterProvider: NetworkAdapterProvider) =
            SpecialNetworkAdapter(adapterProvider.handler)
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still create a single
     * instance.
     */
    private val defaultAdapterProvider: Lazy<DefaultNetworkAdapter> =
        lazy { createDefaultAdapter(this) }

    private val specialAdapterProvider: Lazy<SpecialNetworkAdapter> =
        lazy { createSpecialAdapter(this) }

    /**
     * Matching is exact on the marketing name, so any spelling or case difference falls to the
     * default adapter.
     */
    fun getAdapterForNetwork(marketingName: String): DefaultNetworkAdapter =
        when (marketingName) {
            Network.MINTEGRAL.marketingName,
            Network.APPLOVIN.marketingName,
            Network.PANGLE.marketingName ->
                specialAdapterProvider.value
            else ->
                defaultAdapterProvider.value

        }
}
