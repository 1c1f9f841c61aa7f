/*
 * What the Vungle adapter hands its cached ads to reach the SDK through; the same stateless holder
 * as DefaultHolder, since they call the SDK's API directly.
 */
package com.fyber.fairbid

typealias VungleAdApiWrapper = DefaultHolder
