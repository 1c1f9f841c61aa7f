/*
 * A property delegate that starts as null and, after every assignment, pushes the new listener,
 * including null, to the handler.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.sdk.mediation.FairBidListenerHandler
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ListenerObservable(private val handler: FairBidListenerHandler) :
    ObservableProperty<FairBidListener?>(null) {

    override fun afterChange(
        property: KProperty<*>,
        oldValue: FairBidListener?,
        newValue: FairBidListener?
    ) {
        handler.listener = newValue
    }
}
