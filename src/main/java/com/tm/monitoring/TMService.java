package com.tm.monitoring;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanberio.util.Logger;

/**
 * The monitoring service. It runs the Monitor with its collectors from onCreate to onDestroy.
 * Started by CoreMediator.triggerHeartBeat (or the heart beat), ticked by the three-hour alarm
 * ("RO.AMTick") and stopped by CoreMediator.stopServiceInternal.
 */
public class TMService extends Service {

    private static TMService instance = null;

    private Monitor monitor = null;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Stops the running service and starts it again, so the monitor picks up a changed
     * permission state.
     */
    public static void restart() {
        Context context = CoreMediator.getContext();
        Intent intent = new Intent(context, TMService.class);

        context.stopService(intent);
        intent.putExtra("com.tm.widget.idIntent", "RO.StartService");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        try {
            Logger.verbose("RO.TMService", "service on create");
            monitor = new Monitor(this);
            monitor.start();
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String id = (intent != null) ? intent.getStringExtra("com.tm.widget.idIntent") : null;

            Logger.verbose("RO.TMService", "service on start: " + id);
            if ((monitor != null) && "RO.AMTick".equals(id)) {
                monitor.onTick();
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            Logger.verbose("RO.TMService", "service on destroy");
            if (monitor != null) {
                monitor.stop();
                monitor = null;
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
