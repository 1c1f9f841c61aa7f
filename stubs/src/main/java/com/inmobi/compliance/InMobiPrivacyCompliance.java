/* Stand-in for the InMobi SDK's InMobiPrivacyCompliance (ad SDK); only the members this project calls. */
package com.inmobi.compliance;

public class InMobiPrivacyCompliance {
    private static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
