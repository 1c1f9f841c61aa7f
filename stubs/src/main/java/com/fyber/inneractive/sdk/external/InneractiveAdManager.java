/* Stand-in for the Marketplace SDK's InneractiveAdManager (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static boolean audienceIsAChild;

    public static void currentAudienceIsAChild() {
        audienceIsAChild = true;
    }
}
