/* Stand-in for the AdColony SDK's AdColonyAppOptions (ad SDK); only the members this project calls (GDPR is public:
 * the project looks it up with Class.getField). */
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public static final String GDPR = "GDPR";

    private String originStore;
    private boolean childDirectedApp;
    private final Map<String, Boolean> privacyFrameworksRequired = new HashMap<>();
    private final Map<String, String> privacyConsentStrings = new HashMap<>();

    public AdColonyAppOptions setOriginStore(String store) {
        this.originStore = store;
        return this;
    }

    public AdColonyAppOptions setIsChildDirectedApp(boolean childDirected) {
        this.childDirectedApp = childDirected;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        privacyFrameworksRequired.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        privacyConsentStrings.put(framework, consent);
        return this;
    }
}
