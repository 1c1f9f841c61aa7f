/* Stand-in for Google's next-gen mobile ads SDK VersionInfo (ad SDK); only the members this project calls. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class VersionInfo {
    private final int major;
    private final int minor;
    private final int micro;

    public VersionInfo(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro;
    }
}
