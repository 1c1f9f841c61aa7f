/* Stand-in for the InMobi SDK's AdMetaInfo (ad SDK): the meta data handed to load and display callbacks. */
package com.inmobi.ads;

public class AdMetaInfo {
    private final String creativeId;

    public AdMetaInfo(String creativeId) {
        this.creativeId = creativeId;
    }
}
