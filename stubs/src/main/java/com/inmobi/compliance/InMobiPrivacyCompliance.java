/* Stand-in for the InMobi SDK's InMobiPrivacyCompliance (ad SDK); only the members this project calls.
 * The US privacy string it is given is kept, and read back by getUSPrivacyString (the host's checks). */
package com.inmobi.compliance;

public class InMobiPrivacyCompliance {
    private static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }

    public static String getUSPrivacyString() {
        return usPrivacyString;
    }
}
