/*
 * Stand-in for Google Play Services' ConnectionResult (not on Maven Central):
 * only the result codes the app and GooglePlayServicesUtil use.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
