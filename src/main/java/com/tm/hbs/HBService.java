/*
 * Hosts the heartbeat as an Android service gated by the persisted heartbeat flag in PrefStore.
 * With the flag set, onCreate registers the singleton HeartBeatMonitor as receiver for the widget
 * update and heartbeat alarm actions, and each start command makes the monitor beat; with it
 * cleared, a start stops the service. onDestroy unregisters and deactivates the monitor.
 */
package com.tm.hbs;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.Logger;
import com.tm.prefs.PrefStore;

public class HBService extends Service {
	private static HBService instance = null;
	HeartBeatMonitor heartBeatMonitor;

	@Override
	public void onCreate() {
		try {
			super.onCreate();

			if (PrefStore.isHeartBeatState()) {
				// Set only when the flag is on, so isRunning stays false for a service created
				// with the flag off.
				instance = this;
				heartBeatMonitor = HeartBeatMonitor.getInstance(this);

				final IntentFilter filter = new IntentFilter("com.tm.widget.SrvUpdate");
				filter.addAction(HeartBeatMonitor.HEART_BEAT_ACTION);

				// From API 33 a runtime receiver must declare its export state; not exported
				// limits it to broadcasts from this app.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(heartBeatMonitor, filter, RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(heartBeatMonitor, filter);

				Logger.verbose("RO.HBService", "service on create");
			}
		} catch (final Exception e) {
			CoreMediator.countException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int restart = START_NOT_STICKY;
		try {
			Logger.verbose("RO.HBService", "service on start");

			if (!PrefStore.isHeartBeatState()) {
				stopSelf();
			} else {
				heartBeatMonitor.beat();

				// Sticky asks the system to recreate the service after it is killed; every other
				// path, including a caught exception, returns not sticky.
				restart = START_STICKY;
			}
		} catch (final Exception e) {
			CoreMediator.countException(e);
		}

		return restart;
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			instance = null;

			// Null when onCreate ran with the flag off, in which case nothing was registered to
			// undo.
			if (heartBeatMonitor != null) {
				unregisterReceiver(heartBeatMonitor);

				heartBeatMonitor.deactivate();
			}

			Logger.verbose("RO.HBService", "service on destroy");
		} catch (final Exception e) {
			CoreMediator.countException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.verbose("RO.HBService", "service on bind");

		return null;
	}

	static boolean isRunning() {
		return instance != null;
	}
}
