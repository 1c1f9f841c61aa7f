/*
 * A Function0 that fetches the adapter's current extras bundle whenever called.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import android.os.Bundle

internal class BundleExtrasRetrieverTwo (private val adapter: NextGenNetworkAdapter) : Function0<Bundle> {
    override fun invoke(): Bundle = adapter.bundleExtras
}
