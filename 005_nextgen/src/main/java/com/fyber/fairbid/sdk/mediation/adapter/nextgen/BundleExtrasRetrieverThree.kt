/*
 * Yields the adapter's extras bundle on demand, and nothing is cached between calls to invoke.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.os.Bundle

internal class BundleExtrasRetrieverThree (private val adapter: NextGenNetworkAdapter) : Function0<Bundle> {
    override fun invoke(): Bundle = adapter.bundleExtras
}
