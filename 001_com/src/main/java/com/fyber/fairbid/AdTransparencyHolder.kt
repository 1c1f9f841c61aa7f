/*
 * The ad-transparency configuration in force for the whole SDK, for the code that has no adapter
 * at hand (the interceptors, the Test Suite's adapter info). The /mediate response handler replaces
 * it with each configuration it receives; until then it is the empty configuration.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration

object AdTransparencyHolder {
    @Volatile
    var configuration: AdTransparencyConfiguration = AdTransparencyConfiguration.emptyConfiguration
}
