/* Stand-in for the Meta Audience Network SDK's CacheFlag (ad SDK); only the members this project calls. */
package com.facebook.ads;

import java.util.EnumSet;

public enum CacheFlag {
    VIDEO;

    public static final EnumSet<CacheFlag> ALL = EnumSet.allOf(CacheFlag.class);
}
