/*
 * What the Verve adapter hands its HyBid loaders to reach the SDK through; the same stateless
 * holder as NoOpHolder, since the loaders call HyBid's API directly.
 */
package com.fyber.fairbid

typealias VerveSdkApiWrapper = NoOpHolder
