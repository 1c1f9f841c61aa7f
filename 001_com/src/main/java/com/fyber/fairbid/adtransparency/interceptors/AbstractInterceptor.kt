/*
 * Base of the per-network ad-transparency interceptors. The hooks that the build plugin injects
 * into a network SDK (or, for Google, the ad activity) hand each subclass the ad's metadata, which
 * it stores per ad type and instance id; a request for it is answered through
 * getMetadataForInstanceInternal, unless the network's SDK was not injected, in which case the ad
 * cannot have been intercepted.
 */
package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.ReflectionUtils
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants

abstract class AbstractInterceptor : MetadataStore {

    /** The network's canonical name, which also names its flag in the plugin's InjectionStatus. */
    abstract val network: String

    /** Whether the build plugin injected this network's SDK, as its generated InjectionStatus says. */
    open val wasInjected: Boolean
        get() = ReflectionUtils.getStaticFieldValue(INJECTION_STATUS_CLASS, network) as Boolean? ?: false

    final override fun getMetadataForInstance(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        if (!wasInjected) {
            callback.onError(MissingMetadataException.adNotInterceptedException)
            return
        }
        getMetadataForInstanceInternal(adType, instanceId, callback)
    }

    protected abstract fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    )

    private companion object {
        const val INJECTION_STATUS_CLASS = "com.fyber.fairbid.InjectionStatus"
    }
}
