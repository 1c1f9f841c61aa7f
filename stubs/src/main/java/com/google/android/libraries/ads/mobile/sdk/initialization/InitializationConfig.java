/* Stand-in for Google's next-gen mobile ads SDK InitializationConfig (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.initialization;

/**
 * The application id and adapter flag are stored but never read; MobileAds.initialize here ignores
 * the config entirely.
 */
public final class InitializationConfig {
    private final String applicationId;
    private final boolean mediationAdapterInitializationDisabled;

    private InitializationConfig(String applicationId, boolean mediationAdapterInitializationDisabled) {
        this.applicationId = applicationId;
        this.mediationAdapterInitializationDisabled = mediationAdapterInitializationDisabled;
    }

    public static final class Builder {
        private final String applicationId;
        private boolean mediationAdapterInitializationDisabled;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder disableMediationAdapterInitialization() {
            mediationAdapterInitializationDisabled = true;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(applicationId, mediationAdapterInitializationDisabled);
        }
    }
}
