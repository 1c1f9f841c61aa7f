/* Stand-in for the myTarget SDK's MyTargetPrivacy (ad SDK); only the members this project calls. */
package com.my.target.common;

public final class MyTargetPrivacy {
    private static boolean userAgeRestricted;
    private static Boolean userConsent;
    private static Boolean ccpaUserConsent;
    private static Boolean iabUserConsent;

    private MyTargetPrivacy() {
    }

    public static void setUserAgeRestricted(boolean restricted) {
        userAgeRestricted = restricted;
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    public static void setIabUserConsent(boolean consent) {
        iabUserConsent = consent;
    }
}
