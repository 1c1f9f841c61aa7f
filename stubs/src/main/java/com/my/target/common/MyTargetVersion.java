/* Stand-in for the myTarget SDK's MyTargetVersion (ad SDK): the version the project reads by reflection. */
package com.my.target.common;

public final class MyTargetVersion {
    public static final String VERSION = "5.18.0";
}
