/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (not on Maven Central): the device
 * has Play Services when the package com.google.android.gms is installed on it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Ignores errorCode and requestCode and always returns a plain OK dialog, whereas the
     * library's dialog offers to install or update Play Services.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play Services")
                .setMessage("Google Play Services sind auf diesem Gerät nicht installiert.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
