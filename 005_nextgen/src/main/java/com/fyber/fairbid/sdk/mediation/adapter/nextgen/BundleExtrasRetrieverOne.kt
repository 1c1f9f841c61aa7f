/*
 * Returns the adapter's extras bundle, read again on every invocation.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.os.Bundle

internal class BundleExtrasRetrieverOne (private val adapter: NextGenNetworkAdapter) : Function0<Bundle> {
    override fun invoke(): Bundle = adapter.bundleExtras
}
