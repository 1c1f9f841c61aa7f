/* Stand-in for the HyprMX SDK's ConsentStatus (ad SDK); only the members this project calls. */
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus {
    CONSENT_STATUS_UNKNOWN, CONSENT_GIVEN, CONSENT_DECLINED
}
