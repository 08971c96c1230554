package com.tm.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public final class BatteryInfo {

    private BatteryInfo() {
    }

    private static Intent readBatteryIntent() {
        Intent intent = null;

        try {
            Context context = CoreMediator.getContext();
            // A null receiver only returns the sticky intent and registers nothing.
            intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        return intent;
    }

    /**
     * @return the charge in percent, or -1 when it is unknown
     */
    public static int getLevel() {
        int level = -1;
        Intent intent = readBatteryIntent();

        if (intent != null) {
            int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if ((raw >= 0) && (scale > 0)) {
                level = (raw * 100) / scale;
            }
        }

        return level;
    }

    /**
     * @return one of the BatteryManager.BATTERY_STATUS_* values, or -1 when it is unknown
     */
    public static int getStatus() {
        Intent intent = readBatteryIntent();

        return (intent != null) ? intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
    }

    /**
     * @return one of the BatteryManager.BATTERY_PLUGGED_* values, 0 on battery, or -1 when it is
     * unknown
     */
    public static int getPlugged() {
        Intent intent = readBatteryIntent();

        return (intent != null) ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;
    }
}
