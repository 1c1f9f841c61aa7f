/*
 * The Quago SDK as QuagoHandler sees it: isSdkAvailable tells whether the app ships the Quago SDK,
 * checked once. QuagoStartListener is the listener QuagoHandler is handed for Quago's start.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

internal class QuagoApiWrapper {
    val isSdkAvailable: Boolean by lazy { Utils.classExists("com.quago.mobile.sdk.Quago") }
}

internal interface QuagoStartListener
