/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the
 * Play-services host is not on this machine and the API the app uses is older than any served
 * release. Holds the result codes the app and the other stand-ins use.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
