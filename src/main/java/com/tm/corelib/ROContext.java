package com.tm.corelib;

import android.content.Context;

import com.tm.config.ModeConfig;
import com.tm.config.ModeManager;
import com.tm.config.PermissionChecker;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;

import java.util.List;

/**
 * Static entry points of the core library for the app: the monitoring service, the permissions
 * the core needs, and its exception sink.
 */
public final class ROContext {

    /**
     * Told when a de-anonymisation mode has changed its state.
     */
    public interface DeanonymisationModeChanged {
        void onModeStateChanged();
    }

    private ROContext() {
    }

    public static Context getApplicationContext() {
        return CoreMediator.getContext();
    }

    public static boolean isServiceRunning() {
        return TMService.isRunning();
    }

    /**
     * Stores the user's opt-in and starts the service (or the heart beat, when it is enabled).
     */
    public static void startService() {
        CoreMediator mediator = CoreMediator.getInstance();

        mediator.storeOptIn(true);
        mediator.triggerHeartBeat();
    }

    /**
     * Stores the user's opt-out and stops the service.
     */
    public static void stopService() {
        CoreMediator mediator = CoreMediator.getInstance();

        mediator.storeOptIn(false);
        mediator.stopServiceInternal();
    }

    public static boolean checkRequiredPermissions() {
        return PermissionChecker.checkPermissions();
    }

    /**
     * @return the required permissions not granted yet; empty when all are granted
     */
    public static String[] getRequiredPermissionsNotGranted() {
        List<String> missing = PermissionChecker.getMissingPermissions();

        return missing.toArray(new String[missing.size()]);
    }

    public static void onException(Exception ex) {
        CoreMediator.countException(ex);
    }

    /**
     * True while a de-anonymisation mode is switched on.
     */
    public static boolean isSendingPrivateKeys() {
        CoreMediator mediator = CoreMediator.getInstance();
        ModeManager modeManager = (mediator != null) ? mediator.getModeManager() : null;

        if (modeManager != null) {
            for (ModeConfig.Type type : ModeConfig.Type.values()) {
                ModeConfig mode = modeManager.findMode(type);

                if ((mode != null) && (mode.state == ModeConfig.State.ON)) {
                    return true;
                }
            }
        }
        return false;
    }
}
