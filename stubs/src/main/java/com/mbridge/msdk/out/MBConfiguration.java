/* Stand-in for the Mintegral SDK's MBConfiguration (ad SDK); only the members this project calls. */
package com.mbridge.msdk.out;

public class MBConfiguration {
    public static final String SDK_VERSION = "16.8.61";
}
