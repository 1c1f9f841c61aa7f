/*
 * What a module (FairBid or the offer wall) was started with: the app id, whether it uses virtual
 * currency, and whether the advertising id is disabled.
 */
package com.fyber.fairbid

interface StartOptions {
    val appId: String?
    val usesVc: Boolean
    val isAdvertisingIdDisabled: Boolean
}
