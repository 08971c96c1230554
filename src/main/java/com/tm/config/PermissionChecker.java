/*
 * Tracks which Android runtime permissions the host app holds and whether its manifest declares
 * the permissions this library needs. All public methods are static and work on one shared
 * instance, so initialize must run before any of them. That instance caches the required list, the
 * last overall result and four individual flags. verifyPermissions refreshes the flags and the
 * result, and the getters and appendPermissions read the flags back. hasRequiredInManifest and
 * validateManifest compare the required and optional lists with the manifest, and a feature flag
 * decides whether READ_PHONE_STATE is required or optional.
 */
package com.tm.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;
import com.lanberio.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides and checks the mandatory permissions necessary for proper functioning of
 * RO.CoreLib.
 */
public class PermissionChecker {

    /**
     * Shared instance that every static method dereferences; it is null until initialize runs.
     */
    protected static PermissionChecker instance;
    private boolean hasReadCallLog;
    private boolean hasPhoneState;
    private boolean hasWakeLock;
    private boolean hasReadLogs;
    /**
     * Required permission names, built once on first use and then reused, so a later change of
     * feature flags does not alter the list.
     */
    private String[] requiredPermissionsCache;
    /**
     * Result of the last full check: null before the first one, then true or false. Below API 23 a
     * non-null value is returned without rechecking.
     */
    private Boolean permissionsGranted;

    public PermissionChecker() {
        this.hasReadCallLog = false;
        this.hasPhoneState = false;
        this.hasWakeLock = false;
        this.hasReadLogs = false;
        this.requiredPermissionsCache = null;
        this.permissionsGranted = null;
    }


    /**
     * Replaces the instance, which discards the cached required list, the last result and all four
     * flags.
     */
    public static void initialize() {
        instance = new PermissionChecker();
    }


    /**
     * Each of the four getters reports the value from the most recent verifyPermissions run that
     * got past its cache check. Before such a run they return false.
     */
    public static boolean hasReadCallLogPermission() {
        return instance.hasReadCallLog;
    }


    public static boolean hasPhoneStatePermission() {
        return instance.hasPhoneState;
    }


    public static boolean hasWakeLockPermission() {
        return instance.hasWakeLock;
    }


    public static boolean hasReadLogsPermission() {
        return instance.hasReadLogs;
    }


    /**
     * Checks if all required permissions are currently not missing.
     */
    public static boolean checkPermissions() {
        // Passes true, so a successful check also restarts the service when it is running.
        return verifyPermissions(true);
    }



    /**
     * Checks if all required permissions are currently not missing.
     * Below API level 23 a previous result is reused.
     */
    public static boolean verifyPermissions(final boolean dispatch) {
        try {

            // From API 23 on, permissions can change at runtime, so every call rechecks. Below API
            // 23 the first result is kept until initialize replaces the instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || instance.permissionsGranted == null) {


                final Context context = ROContext.getApplicationContext();

                // The individual flags are refreshed before the required list is checked, so they
                // are updated even when the overall result turns out false.
                instance.hasReadCallLog = ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;

                instance.hasPhoneState = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;

                instance.hasWakeLock = ContextCompat.checkSelfPermission(context, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED;

                // READ_LOGS is only checked up to API 16 (JELLY_BEAN); on newer levels the flag is
                // always false.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        instance.hasReadLogs = ContextCompat.checkSelfPermission(context, "android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED;
                    } catch (Exception e) {
                        instance.hasReadLogs = false;
                    }
                } else {
                    instance.hasReadLogs = false;
                }

                final String[] requiredPermissions = instance.getRequiredPermissions();

                // A null or empty required list counts as failure, not as success.
                if (requiredPermissions != null && requiredPermissions.length > 0) {
                    for (int i = 0; i < requiredPermissions.length; i++) {

                        final String permission = requiredPermissions[i];

                        // Stops at the first missing permission, so only that one is logged and
                        // the result is stored as false.
                        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                            Logger.debug("RO.CoreLib", "Permission check failed (API-level " + Build.VERSION.SDK_INT + "), missing " + permission + ".");
                            instance.permissionsGranted = false;
                            return false;
                        }
                    }

                    Logger.warning("RO.CoreLib", "All permissions granted (API-level: " + Build.VERSION.SDK_INT + ").");

                    // With dispatch set and the service running, restart is called after a passing
                    // check and before the result is stored as true.
                    if (dispatch && TMService.isRunning()) {
                        TMService.restart();
                    }
                } else {
                    instance.permissionsGranted = false;
                    return false;
                }

                instance.permissionsGranted = true;
            }

            return instance.permissionsGranted.booleanValue();

        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        // Reached only after an exception, which stores the result as false.
        instance.permissionsGranted = false;
        return false;
    }


    /**
     * Queries for not granted and therefore missing permissions.
     *
     * @return the missing permission names; an empty list if all permissions are granted.
     */
    public static List<String> getMissingPermissions() {

        // Unlike verifyPermissions, this always queries the system and ignores the cached result.
        // It returns every missing required permission, an empty list when all are granted, or
        // whatever was collected before an exception.
        List<String> result = new ArrayList<>();

        try {

            final String[] requiredPermissions = instance.getRequiredPermissions();

            if (requiredPermissions != null && requiredPermissions.length > 0) {

                final Context context = ROContext.getApplicationContext();

                for (int i = 0; i < requiredPermissions.length; i++) {

                    final String permission = requiredPermissions[i];

                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        Logger.debug("RO.CoreLib", "Permission check failed, missing " + permission + ".");
                        result.add(permission);
                    }
                }

                return result;
            }

        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        return result;
    }

    /**
     * Feature flag dependent list of necessary permissions, cached after the first call.
     *
     * @return an array of permission names.
     */
    private String[] getRequiredPermissions() {

        // With the phone-state flag on, the list has seven entries, with READ_PHONE_STATE third.
        // With the flag off it has six, and READ_PHONE_STATE goes to the optional list instead.
        if (this.requiredPermissionsCache != null)
            return this.requiredPermissionsCache;
        else {

            final FeatureFlags ff = CoreMediator.getFeatureFlags();

            final List<String> requiredPermissions = new ArrayList<>();
            requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            if (ff.isPhoneStatePermission() == true)
                requiredPermissions.add("android.permission.READ_PHONE_STATE");
            requiredPermissions.add("android.permission.INTERNET");
            requiredPermissions.add("android.permission.ACCESS_NETWORK_STATE");
            requiredPermissions.add("android.permission.ACCESS_WIFI_STATE");
            requiredPermissions.add("android.permission.RECEIVE_BOOT_COMPLETED");

            this.requiredPermissionsCache = new String[requiredPermissions.size()];

            return this.requiredPermissionsCache = requiredPermissions.toArray(this.requiredPermissionsCache);
        }
    }

    /**
     * SDK version and feature flag dependent list of optionally necessary permissions.
     *
     * @return an array of permission names.
     */
    private String[] getOptionalPermissions() {

        // Built anew on each call, unlike the cached required list.
        final List<String> optionalPermissions = new ArrayList<>();

        final FeatureFlags ff = CoreMediator.getFeatureFlags();

        // Needed for the speed test feature.
        optionalPermissions.add("android.permission.WAKE_LOCK");
        if (ff.isPhoneStatePermission() == false)
            optionalPermissions.add("android.permission.READ_PHONE_STATE");

        optionalPermissions.add("android.permission.READ_CALL_LOG");

        // Only below API level 21 and when one of the app features is enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && (ff.isAppsBackgroundThroughput() || ff.isAppsInstalled() || ff.isAppsUsage() || ff.isAppsMobileData() || ff.isAppsWifiData())) {
            optionalPermissions.add("android.permission.GET_TASKS");
        }

        // Listed on every API level, although verifyPermissions checks READ_LOGS only up to API
        // 16.
        optionalPermissions.add("android.permission.READ_LOGS");

        final String[] result = new String[optionalPermissions.size()];
        return optionalPermissions.toArray(result);
    }

    /**
     * Appends the runtime permission states and the permissions requested in the manifest to the given StringBuilder.
     * <p> The output looks like permissions{v{1}scPhoneState{1}scCallLog{1}scLogs{0}scWakeLock{1}mfL{16}mf0{READ_CALL_LOG}...}.
     *
     * @param sb the StringBuilder to which the status will be appended.
     */
    public static void appendPermissions(StringBuilder sb) {
        if (sb != null) {
            try {
                final Context context = CoreMediator.getContext();
                final String packageName = context.getPackageName();

                // Holds every permission the manifest requests, including non-android ones, and
                // may be null.
                final String[] requestedPermissions = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;

                StringBuilder permissions = new StringBuilder();

                // Format version of this status block.
                int version = 1;
                permissions.append("permissions{v{" + version + "}");

                permissions.append("scPhoneState{" + (PermissionChecker.hasPhoneStatePermission() ? 1 : 0) + "}");
                permissions.append("scCallLog{" + (PermissionChecker.hasReadCallLogPermission() ? 1 : 0) + "}");
                permissions.append("scLogs{" + (PermissionChecker.hasReadLogsPermission() ? 1 : 0) + "}");
                permissions.append("scWakeLock{" + (PermissionChecker.hasWakeLockPermission() ? 1 : 0) + "}");
                if (null != requestedPermissions && requestedPermissions.length > 0) {
                    // mfL counts all requested permissions, but only android.permission entries
                    // are written. Each entry keeps its original index, so numbering can have
                    // gaps, such as mf0 and mf2 when index 1 is a custom permission. Braces are
                    // stripped so a name cannot break the braced format.
                    permissions.append("mfL{" + requestedPermissions.length + "}");
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        final String current = requestedPermissions[i];

                        if (current.startsWith("android.permission.")) {
                            String rp = current.replace("android.permission.", "").replace("{", "").replace("}", "");
                            permissions.append("mf" + i + "{" + rp + "}");
                        }
                    }
                }
                // Building in a separate builder means a failure midway appends nothing to sb.
                permissions.append("}");
                sb.append(permissions);
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }
    }

    /**
     * Determines whether debugging is enabled in the app.
     * Used internally within {@link PermissionChecker}.
     */
    private static boolean isDebuggable() {
        // Stays false when no context is available or reading the application flags throws.
        boolean isDebuggable = false;

        try {
            if (CoreMediator.getContext() != null) {
                ApplicationInfo appinfo = CoreMediator.getContext().getApplicationInfo();
                if (null != appinfo) {
                    isDebuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }

        return isDebuggable;
    }

    /**
     * Checks whether all required permissions are present in the manifest.
     * A missing permission only fails the check if the app is debuggable.
     */
    public static boolean hasRequiredInManifest() {

        try {

            final Context context = CoreMediator.getContext();

            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();

            // A non-debuggable app passes whenever the package lookup succeeds. A debuggable one
            // fails on the first required permission missing from the manifest.
            final boolean isDebuggable = isDebuggable();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            final String[] manifestPermissions = packageInfo.requestedPermissions;
            final List<String> manifestPermissionsList = new ArrayList<>();
            if (null != manifestPermissions) {
                for (int i = 0; i < manifestPermissions.length; i++) {
                    manifestPermissionsList.add(manifestPermissions[i]);
                }
            }

            final String[] requiredPermissions = instance.getRequiredPermissions();
            for (int i = 0; i < requiredPermissions.length; i++) {

                final String permission = requiredPermissions[i];
                if (!manifestPermissionsList.contains(permission)) {
                    // Only fails if debugging is enabled.
                    if (isDebuggable)
                        return false;
                }
            }
            return true;

        } catch (Exception e) {
            // ignore
        }

        // Any exception, such as a missing context or a failed package lookup, yields false.
        return false;
    }

    /**
     * Checks whether all required AND optional permissions are present in the manifest.
     * Missing permissions are only reported if debugging is enabled.
     * All logs go under the TAG RO.CoreLib.
     *
     * @return false if a mandatory permission is missing in a debuggable app or the check failed, otherwise true.
     */
    public static boolean validateManifest() {
        // Stays true unless a required permission is missing in a debuggable app or an exception
        // occurs. Missing optional permissions only produce info logs.
        boolean result = true;
        int targetSdkVersion = 0;
        try {
            final Context context = CoreMediator.getContext();

            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();

            final boolean isDebuggable = isDebuggable();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            final String[] manifestPermissions = packageInfo.requestedPermissions;
            // Read early so the API 23 reminder below can use it. It stays 0 when application info
            // is absent or the lookup fails.
            targetSdkVersion = (packageInfo.applicationInfo != null ? packageInfo.applicationInfo.targetSdkVersion : 0);
            final List<String> manifestPermissionsList = new ArrayList<>();
            if (null != manifestPermissions) {
                for (int i = 0; i < manifestPermissions.length; i++) {
                    manifestPermissionsList.add(manifestPermissions[i]);
                }
            }

            //
            // Check mandatory permissions
            //
            final String[] requiredPermissions = instance.getRequiredPermissions();
            for (int i = 0; i < requiredPermissions.length; i++) {

                final String permission = requiredPermissions[i];
                if (!manifestPermissionsList.contains(permission)) {
                    // Only reported if debugging is enabled.
                    if (isDebuggable) {
                        Log.e("RO.CoreLib", "Manifest permission check failed, permission " + permission + " is not registered in the application manifest file.");
                        // The loop keeps going, so every missing required permission is logged,
                        // not just the first.
                        result = false;
                    }
                }
            }

            //
            // Check optional permissions
            //
            final String[] optionalPermissions = instance.getOptionalPermissions();
            for (int i = 0; i < optionalPermissions.length; i++) {

                final String permission = optionalPermissions[i];
                if (!manifestPermissionsList.contains(permission)) {
                    // Only reported if debugging is enabled.
                    if (isDebuggable) {
                        // WAKE_LOCK gets its own speed-test message; every other optional
                        // permission shares a generic one.
                        if (permission.equals("android.permission.WAKE_LOCK"))
                            Log.i("RO.CoreLib", "Manifest permission check information: Permission " + permission + " is required if you use the speed test feature.");
                        else
                            Log.i("RO.CoreLib", "Manifest permission check information: Permission " + permission + " may enable further measurements on some Android versions.");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        if (result) {
            Log.i("RO.CoreLib", "Manifest permission check completed successfully, all mandatory permissions registered in the manifest file.");
            // Apps targeting API 23 or later also get a reminder to request runtime permissions
            // from the user.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                Log.i("RO.CoreLib", "Manifest permission check information: Please ensure asking the user for the required runtime permission groups if the application is build against Android M or later.");
            }
        } else
            Log.e("RO.CoreLib", "Manifest permission check failed.");

        return result;
    }
}
