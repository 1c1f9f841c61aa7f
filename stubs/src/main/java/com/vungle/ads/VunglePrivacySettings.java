/* Stand-in for the Liftoff Monetize (Vungle) SDK's VunglePrivacySettings (ad SDK); only the members this project calls.
 * The settings it is given are kept, and read back by the getters (the host's checks). */
package com.vungle.ads;

public class VunglePrivacySettings {
    private static boolean coppaStatus;
    private static Boolean gdprStatus;
    private static String gdprMessageVersion;
    private static Boolean ccpaStatus;
    private static boolean publishAndroidId = true;

    public static void setCOPPAStatus(boolean status) {
        coppaStatus = status;
    }

    public static void setGDPRStatus(boolean status, String consentMessageVersion) {
        gdprStatus = status;
        gdprMessageVersion = consentMessageVersion;
    }

    public static void setCCPAStatus(boolean status) {
        ccpaStatus = status;
    }

    public static boolean getCOPPAStatus() {
        return coppaStatus;
    }

    public static Boolean getGDPRStatus() {
        return gdprStatus;
    }

    public static Boolean getCCPAStatus() {
        return ccpaStatus;
    }

    public static void setPublishAndroidId(boolean publish) {
        publishAndroidId = publish;
    }
}
