/* Stand-in for the HyprMX SDK's HyprMXProperties (ad SDK): the version the project reads by reflection. */
package com.hyprmx.android.sdk.utility;

public final class HyprMXProperties {
    public static final String version = "6.4.1";
}
