/*
 * The User-Agent of the auction request: the device's default HTTP agent (the "http.agent"
 * system property). It is made for the Marketplace bridge that supplies the auction parameters.
 */
package com.fyber.fairbid.http.requests

import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge

class DefaultUserAgentProvider(@Suppress("UNUSED_PARAMETER") bridge: MarketplaceBridge) : UserAgentProvider {
    override fun get(): String? = System.getProperty("http.agent")
}
