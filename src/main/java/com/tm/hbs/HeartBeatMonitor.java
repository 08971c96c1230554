/*
 * Runs the heartbeat lifecycle as a process-wide singleton that is both the controller and the
 * receiver for the daily alarm. Codes from processCode either pass verification, which sets the
 * heartbeat flag, stops TMService and starts HBService, or act as commands that reverse that
 * switch. While HBService runs, beat loads the persisted HeartBeatState, sends an initial
 * heartbeat on first activation or a periodic one once three days pass without an answered
 * transmission, and re-arms a one-day alarm whose broadcasts repeat the same check. deactivate
 * sends a final heartbeat, cancels the alarm, wipes stored state and drops the singleton so the
 * next getInstance builds a fresh one.
 */
package com.tm.hbs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.monitoring.TMService;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.tm.prefs.PrefStore;

public class HeartBeatMonitor extends BroadcastReceiver {
	public enum HeartBeatResult {
		FAILED, FAILED_INVALID_CODE, FAILED_MANIFEST_ERROR, PASSED,
	}

	protected static final String HEART_BEAT_ACTION = "com.radioopt.tm.heartbeat";

	/**
	 * A heartbeat is due only when more than three days have passed, so with alarms exactly one
	 * day apart from a transmission at T, the checks at T+1d, T+2d and T+3d send nothing and the
	 * check at T+4d sends.
	 */
	private final long timeoutMillis = 3L * DateUtil.MILLIS_PER_DAY;
	private final long intervalMillis = 1L * DateUtil.MILLIS_PER_DAY;

	private static HeartBeatMonitor instance;
	/**
	 * Static but assigned by the constructor; HeartBeatPrefs reads it through getContext.
	 */
	private static Context context;
	/**
	 * Handed by reference to every HeartBeatSender this instance creates, so their responses
	 * update this object in place.
	 */
	private HeartBeatState heartBeatState;

	private HeartBeatMonitor(Context context) {
		super();
		this.context = context;
		this.heartBeatState = new HeartBeatState();
	}

	static Context getContext() {
		// The context stays after deactivate, for the answer to the deactivation heartbeat.
		return context;
	}

	/**
	 * The first context is kept, and later contexts are ignored until deactivate drops the instance.
	 */
	public static HeartBeatMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new HeartBeatMonitor(context);
		}
		return instance;
	}

	public static HeartBeatMonitor peekInstance() {
		return instance;
	}

	public void deactivate() {
		// Marked and stamped before the sender serializes, so the deactivation heartbeat carries
		// the inactive state and its time.
		heartBeatState.state = HeartBeatStateType.INACTIVE;
		heartBeatState.deactivationTs = System.currentTimeMillis();

		HeartBeatSender sender = new HeartBeatSender(heartBeatState);
		sender.sendDeactivationHeartBeat();

		AlarmManager alarmManager = NetworkTools.getAlarmManagerFromContext(context);
		PendingIntent alarmIntent = createAlarmIntent();
		// cancel matches the alarm by an equal PendingIntent, which createAlarmIntent rebuilds
		// with the same action and request code.
		alarmManager.cancel(alarmIntent);

		HeartBeatPrefs.clearState();

		HeartBeatMonitor.instance = null;
	}

	/**
	 * Two codes are accepted; success also needs HBService declared in the manifest, otherwise
	 * TMService is stopped and the heartbeat is not started.
	 */
	public HeartBeatResult verifyCode(long code) {
		HeartBeatResult result = HeartBeatResult.FAILED;

		if (code == 1963081301 || code == 1963081302) {
			if (HeartBeatServiceChecker.isServiceRegistered(context)) {

				startHeartBeat();

				result = HeartBeatResult.PASSED;
			} else {
				if (TMService.isRunning()) {
					Intent serviceIntent = new Intent(context, TMService.class);
					context.stopService(serviceIntent);
				}
				result = HeartBeatResult.FAILED_MANIFEST_ERROR;
			}
		} else {
			result = HeartBeatResult.FAILED_INVALID_CODE;
		}

		return result;
	}

	/**
	 * The flag is written before HBService starts because its onCreate and onStartCommand read it,
	 * and with the flag off the new service stops itself.
	 */
	public void startHeartBeat() {
		if (!PrefStore.isHeartBeatState()) {
			PrefStore.setHeartBeatState(true);
		}

		if (TMService.isRunning()) {
			Intent serviceIntent = new Intent(context, TMService.class);
			context.stopService(serviceIntent);
		}
		if (!HBService.isRunning()) {
			Intent serviceIntent = new Intent(context, HBService.class);
			context.startService(serviceIntent);
		}
	}

	/**
	 * One command code always stops the heartbeat; code 0, passed by HeartBeatSender after a
	 * response without config, stops it only in ACTIVE_MODE, so ACTIVE_STRICT_MODE ignores it.
	 */
	public void handleCommand(long code) {
		// Device should stop heartbeat
		if (code == 1989110901) {
			stopHeartBeat();
		}
		else if (heartBeatState.state == HeartBeatStateType.ACTIVE_MODE && code == 0){
			stopHeartBeat();
		}
	}

	/**
	 * Mirror of startHeartBeat: clears the flag, stops HBService, whose onDestroy deactivates the
	 * monitor it registered, and starts TMService again.
	 */
	private void stopHeartBeat() {
		if (PrefStore.isHeartBeatState()) {
			PrefStore.setHeartBeatState(false);
		}

		if (HBService.isRunning()) {
			Intent serviceIntent = new Intent(context, HBService.class);
			context.stopService(serviceIntent);
		}
		if (!TMService.isRunning()) {

			Intent serviceIntent = new Intent(context, TMService.class);

			context.startService(serviceIntent);
		}

		Logger.verbose("RO.HeartBeatMonitor", "stop heartbeat");
	}

	/**
	 * Code 0, which handleCommand also acts on, is not counted as valid here.
	 */
	public static boolean isValidCode(long code) {
		return code == 1963081302 || code == 1963081301 || code == 1989110901;
	}

	public static void processCode(Context context, long code) {
		// The passed context is used only when no instance exists yet, and the verification result
		// is discarded.
		HeartBeatMonitor.instance = HeartBeatMonitor.getInstance(context);
		if (code == 1963081302 || code == 1963081301) {
			instance.verifyCode(code);
		} else {
			instance.handleCommand(code);
		}
	}

	void beat() {
		if (heartBeatState != null) {
			// Reloaded first so activation and last transmission times from an earlier process
			// carry over.
			heartBeatState.load();

			// An empty or wiped store loads as INACTIVE, so the first beat after activation or
			// deactivation sends the initial heartbeat.
			if (heartBeatState.state == HeartBeatStateType.INACTIVE) {
				heartBeatState.state = HeartBeatStateType.ACTIVE_MODE;
				heartBeatState.activationTs = System.currentTimeMillis();

				HeartBeatSender sender = new HeartBeatSender(heartBeatState);
				sender.sendInitialHeartBeat();

				scheduleNextAlarm();
			} else if (heartBeatState.state == HeartBeatStateType.ACTIVE_MODE || heartBeatState.state == HeartBeatStateType.ACTIVE_STRICT_MODE) {
				long deltaTs = System.currentTimeMillis() - heartBeatState.lastTransmissionTs;
				if (deltaTs > timeoutMillis) {
					HeartBeatSender sender = new HeartBeatSender(heartBeatState);
					sender.sendHeartBeat();
				}

				scheduleNextAlarm();
			}
		}
	}

	private void scheduleNextAlarm() {
		AlarmManager am = NetworkTools.getAlarmManagerFromContext(context);
		PendingIntent alarmIntent = createAlarmIntent();
		NetworkTools.scheduleAlarm(am, alarmIntent, intervalMillis);
	}

	private PendingIntent createAlarmIntent() {
		Intent intent = new Intent(HEART_BEAT_ACTION);
		// The action and request code 1 identify this alarm; deactivate depends on the same values
		// to cancel it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, 0);
		return pi;
	}

	/**
	 * Handles only the alarm action, ignoring the widget update action HBService also registers.
	 * Unlike beat it uses the in-memory state without reloading it, and a caught exception from
	 * the send also skips rescheduling.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			if (HEART_BEAT_ACTION.equals(action)) {
				Logger.verbose("RO.HeartBeatMonitor", "on alarm received");
				long lastTimestamp = this.heartBeatState != null ? this.heartBeatState.lastTransmissionTs : 0;
				long deltaTs = System.currentTimeMillis() - lastTimestamp;
				if (deltaTs > timeoutMillis) {
					HeartBeatSender sender = new HeartBeatSender(heartBeatState);
					sender.sendHeartBeat();
				}

				scheduleNextAlarm();
			}
		} catch (final Exception e) {
			// ignore
		}
	}

	/**
	 * Ordinals are stored by HeartBeatPrefs and sent by serialize, so reordering these constants
	 * changes how stored and transmitted values read.
	 */
	enum HeartBeatStateType {
		INACTIVE, ACTIVE_STRICT_MODE, ACTIVE_MODE,
	}
}
