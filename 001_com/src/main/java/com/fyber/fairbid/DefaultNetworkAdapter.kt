/*
 * The two kinds of network adapter NetworkAdapterProvider hands out over one shared Handler: the
 * special one for Mintegral, AppLovin and Pangle, the default one for every other network.
 */
package com.fyber.fairbid

import android.os.Handler

internal open class DefaultNetworkAdapter(val handler: Handler)

internal class SpecialNetworkAdapter(handler: Handler) : DefaultNetworkAdapter(handler)
