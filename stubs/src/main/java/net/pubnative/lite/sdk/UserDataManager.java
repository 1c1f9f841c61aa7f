/* Stand-in for the Verve HyBid SDK's UserDataManager (ad SDK); only the members this project calls.
 * The consent it is given is kept, and read back by getConsent (the host's checks). */
package net.pubnative.lite.sdk;

public class UserDataManager {
    private Boolean consent;

    UserDataManager() {
    }

    public void grantConsent() {
        consent = true;
    }

    public void denyConsent() {
        consent = false;
    }

    public Boolean getConsent() {
        return consent;
    }
}
