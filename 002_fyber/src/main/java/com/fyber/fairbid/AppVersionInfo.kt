/*
 * Pairs the host app's version string with a fixed FairBid SDK version string.
 */
package com.fyber.fairbid

internal class AppVersionInfo(val appVersion: String)

{

    val fairBidSdkVersion: String = "3.54.0"
}
