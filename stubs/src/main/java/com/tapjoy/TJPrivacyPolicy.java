/* Stand-in for the Tapjoy SDK's TJPrivacyPolicy (ad SDK); only the members this project calls. */
package com.tapjoy;

public class TJPrivacyPolicy {
    private boolean belowConsentAge;
    private String userConsent;
    private String usPrivacy;

    TJPrivacyPolicy() {
    }

    public void setBelowConsentAge(boolean below) {
        this.belowConsentAge = below;
    }

    public void setUserConsent(String consent) {
        this.userConsent = consent;
    }

    public void setUSPrivacy(String privacy) {
        this.usPrivacy = privacy;
    }
}
