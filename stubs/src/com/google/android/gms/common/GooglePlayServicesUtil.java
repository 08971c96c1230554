/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
 * Play-services host is not on this machine and the API the app uses is older than any served
 * release. The maps are drawn by the stand-in MapView (com.google.android.gms.maps), so the
 * services count as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Returns {@link ConnectionResult#SUCCESS}: the stand-in is the host of the services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * An error the user can mend: the services missing, outdated or disabled.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog that tells the user about the error; closing it returns to the activity.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * The licence notice of the map component.
     */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Maps: the map view of this build is an offline stand-in for Google Play services. "
                + "It draws the result locations itself and bundles no third-party open-source "
                + "software, so no further licence notices apply.";
    }
}
