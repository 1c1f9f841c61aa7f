/* Stand-in for the Ogury SDK's OguryMediation (ad SDK): the mediation name and version handed to each ad. */
package com.ogury.ad.common;

public class OguryMediation {
    private final String name;
    private final String version;

    public OguryMediation(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
