/*
 * What a product's start options tell the start event: whether the app turned the advertising
 * ID off. FairBid's PrivacyState and the offer wall's OfferWallStartOptions both provide it.
 */
package com.fyber.fairbid

interface StartOptions {
    val isAdvertisingIdDisabled: Boolean
}
