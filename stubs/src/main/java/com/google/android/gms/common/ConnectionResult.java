/* Stand-in for Google Play services' ConnectionResult (Play services base); only the members this project calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
