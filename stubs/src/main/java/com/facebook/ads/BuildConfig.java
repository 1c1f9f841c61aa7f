/* Stand-in for the Meta Audience Network SDK's BuildConfig (ad SDK): the version the project reads by reflection. */
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "5.10.0";
}
