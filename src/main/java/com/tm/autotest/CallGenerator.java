package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.tm.autotest.AutoTestTask.TaskResult;
import com.tm.autotest.AutoTestTask.TaskState;
import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.CoreMediator;
import com.lanberio.util.NetworkTools;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Call generator.
 *
 */
public class CallGenerator {

	// inner
	final CallReceiver callReceiver = new CallReceiver();
	final CallStateListener phoneListener = new CallStateListener();

	// call config
	CallConfig.CallType callType;
	private String[] targetNumbers = {""};
	private String targetNumber = "";

	IntentFilter filter;
	private Context context;
	public long endDelayMs = 0;
	private AutoTestTaskListener listener;
	private AutoTestLogger eventLogger;

	// intents
	private PendingIntent startIntent;
	private PendingIntent stopIntent;

	// task
	private AutoTestTask task;
	private CallConfig callConfig;

	/**
	 * Tracks call state and service state.
	 */
	final class CallStateListener extends PhoneStateListener
	{
		/**
		 * Store service state.
		 */
		ServiceState serviceState;

		/**
		 * State of the telephone call.
		 */
		int callState;


		/*
		 * (non-Javadoc)
		 * 
		 * @see android.telephony.PhoneStateListener#onServiceStateChanged
		 * (android.telephony.ServiceState)
		 */
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			try {
				this.serviceState = serviceState;
			} catch (Exception ex) {
				CoreMediator.countException(ex);
			}
		}


		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			try {
				callState = state;
			} catch (Exception ex) {
				CoreMediator.countException(ex);
			}
		}
	}


	/**
	 * Ticket of the last placed call, accessible by other classes.
	 */
	private static CallTicket lastCallInfo = null;

	/**
	 * Cached telephony service instance obtained via reflection.
	 */
	private Object telephonyService = null;


	/**
	 * Performing very basic initialization.
	 */
	public CallGenerator(@NonNull AutoTestTaskListener listener, @NonNull AutoTestTask task, @NonNull AutoTestLogger eventLogger) {
		context = CoreMediator.getContext();
		this.task = task;
		this.listener = listener;
		this.eventLogger = eventLogger;

		if (this.task != null && this.listener != null) {
			// call setup
			callConfig = task.callConfig;
			// The task must carry a call config, or this throws.
			callType = callConfig.getCallType();
			// Durations are seconds; e.g. an MO duration of 30 gives 30000 ms.
			endDelayMs = (callType == CallConfig.CallType.MO_CALL ? callConfig.getMoDuration() : callConfig.getMtDuration()) * 1000L;
			targetNumbers = callConfig.getMtNumbers();
			targetNumber = callConfig.getMoNumber();
			// set into witness, only one is executed
			((CallRecord) task.extraData).numbers = (callType == CallConfig.CallType.MO_CALL ? new String[]{targetNumber} : targetNumbers);

			// One receiver handles both phone state and the three alarm actions.
			filter = new IntentFilter("android.intent.action.PHONE_STATE");
			filter.addAction("com.tm.qos.Callgenerator.start.force");
			filter.addAction("com.tm.qos.Callgenerator.start");
			filter.addAction("com.tm.qos.Callgenerator.stop");

			// call ignition
			Intent intent = new Intent("com.tm.qos.Callgenerator.start");
			putTaskExtras(intent);
			// Request code 1 with FLAG_UPDATE_CURRENT reuses any matching pending start intent and
			// replaces its extras with this task's.
			startIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// call finish
			intent = new Intent("com.tm.qos.Callgenerator.stop");
			// The stop intent carries no task extras.
			stopIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// start call listening immediately
			CoreMediator.getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		}
	}


	/**
	 * Form initial call ignition.
	 */
	public void start()
	{
		// run checks here
		TaskResult result = checkRunConditions();

		// Failed checks abort without registering the receiver or scheduling anything.
		if (result != TaskResult.PASSED) {
			CoreMediator.getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			if (task != null) {
				task.state = TaskState.RUN_CONDITION_FAILED;
				task.result = result;

				if (listener != null) {
					listener.onTaskAborted(task);
				}
			}
		}
		else {

			try {
				// Only senders holding CALL_PHONE can deliver to this receiver.
				context.registerReceiver(callReceiver, filter, Manifest.permission.CALL_PHONE, null);
			} catch (IllegalArgumentException argEx) {
				// registered already
			}

			if (startIntent != null) {
				try {
					// volume first
					adjustVolume();

					// send the call generation instruction
					NetworkTools.scheduleDelayed(startIntent, 1L);
					NetworkTools.scheduleDelayed(stopIntent, (1L + endDelayMs));

					// notify start
					if (listener != null) {
						listener.onTaskStarted(task);
					}

				} catch (Exception e) {
					CoreMediator.countException(e);
					task.state = TaskState.INNER_EXCEPTION;
					CoreMediator.getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_NONE);
					if (listener != null) {
						listener.onTaskAborted(task);
					}
				}
			}
		}
	}


	/**
	 * called by the receiver
	 */
	private void finish()
	{
		try { context.unregisterReceiver(callReceiver); } catch (IllegalArgumentException argEx) {}
		CoreMediator.getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		// finish() always reports SUCCESS, whatever happened to the call.
		task.state = TaskState.SUCCESS;
		if (listener != null) {
			listener.onTaskFinished(task);
		}
	}


	private void abort()
	{
		try { context.unregisterReceiver(callReceiver); } catch (IllegalArgumentException argEx) {}
		CoreMediator.getTelephonyManager().listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		if (task != null) {
			if (listener != null) {
				// Without a listener the state stays unchanged and nobody is told.
				task.state = TaskState.RUN_CONDITION_FAILED;
				listener.onTaskAborted(task);
			}
		}
	}


	/**
	 * Check run conditions (call permission and battery level) before running the task.
	 *
	 * @return result of the checks.
	 */
	private TaskResult checkRunConditions()
	{
		TaskResult result;

		// check call permissions
		if (!NetworkTools.hasPermission(Manifest.permission.CALL_PHONE)) {
			result = TaskResult.FAILED_PERMISSION_REQUIRED;
		}
		else {
			// check battery conditions if defined
			int battery = -1;
			if (callConfig != null) {
				battery = callConfig.getBatteryLimit();
			}
			// -1 means no battery limit.
			if (battery == -1) {
				result = TaskResult.PASSED;
			}
			else {
				// test limit
				int plugged = BatteryInfo.getPlugged();
				// Below the limit the task passes only while charging by AC, USB or wireless. This
				// method never returns FAILED_REASON_PLUGGED_STATE.
				if (BatteryInfo.getLevel() < battery) {
					// low battery passes only while charging
					if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS || plugged == BatteryManager.BATTERY_PLUGGED_AC
							|| plugged == BatteryManager.BATTERY_PLUGGED_USB) {
						result = TaskResult.PASSED;
					}
					else {
						result = TaskResult.FAILED_REASON_BATTERY_LEVEL;
					}
				}
				else {
					result = TaskResult.PASSED;
				}
			}
		}
		return result;
	}


	void adjustVolume()
	{
		AudioManager audioManager;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// set all streams explicitly
		int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING,
				AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};

		// silent if mute is selected, otherwise a fixed volume
		int volume = callConfig != null && callConfig.isMute() ? 0 : 5;

		for (int st : streams) {
			// Flags 0: no volume UI and no sound.
			audioManager.setStreamVolume(st, volume, 0);
		}
	}


	/**
	 * Place the call.
	 *
	 * @param destNumber number to make a call to
	 */
	private void placeCall(String destNumber, CallTicket ticket)
	{
		// witness has to be completed in any case
		lastCallInfo = ticket;
		if (task != null && task.extraData != null && task.extraData instanceof CallRecord) {
			CallRecord witness = (CallRecord) task.extraData;
			witness.firstTime = System.currentTimeMillis();
			witness.firstCode = getCallState();
		}

		// log trip
		if (eventLogger != null) {
			eventLogger.logEntry(new AutoTestLogEntry(AutoTestLogEntry.EventType.APC_INVOKE_CALL_START, System.currentTimeMillis(), lastCallInfo));
		}
		// update listener for presence
		if (listener != null && task != null) {
			listener.onTaskProgress(task);
		}

		// organize call via reflection
		Object telService = getTelephonyService();
		Class<?> iTelephonyClass = resolveClass(telService);
		int sdk = NetworkTools.getSdkVersion();

		// compose reflection method
		Class[] params = {String.class};
		// From SDK 18 the hidden call method takes the calling package name before the number.
		if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			params = new Class[] { String.class, String.class };
		}
		if (iTelephonyClass != null) {
			try {
				// Any failure is only logged; the call is then not placed and the task is not
				// aborted.
				Method method = iTelephonyClass.getDeclaredMethod("call", params);
				Log.e("Call", "Start Call...");
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					method.invoke(telService, CoreMediator.getPackageName(), destNumber);
				}
				else {
					method.invoke(telService, destNumber);
				}
			} catch (Exception e) {
				// log all problems
				CoreMediator.countException(e);
			}
		}
	}


	/**
	 * Force the call end.
	 */
	private void endCall()
	{
		if (task != null && task.extraData != null && task.extraData instanceof CallRecord) {
			CallRecord witness = (CallRecord) task.extraData;
			witness.secondTime = System.currentTimeMillis();
			witness.secondCode = getCallState();
		}
		if (listener != null && task != null) {
			listener.onTaskProgress(task);
		}

		// log trip
		if (eventLogger != null) {
			eventLogger.logEntry(new AutoTestLogEntry(AutoTestLogEntry.EventType.APC_INVOKE_CALL_END, System.currentTimeMillis(), lastCallInfo));
		}

		// end voice call
		Object telephonyService = getTelephonyService();
		Class<?> iTelephonyClass = resolveClass(telephonyService);
		if (iTelephonyClass != null) {
			try {
				Method method = iTelephonyClass.getDeclaredMethod("endCall");
				Log.e("Call", "End Call...");
				method.invoke(telephonyService);
			} catch (Exception e) {
				// log all problems
				CoreMediator.countException(e);
			}
		}
	}


	/**
	 * Get and cache the telephony service instance.
	 */
	private Object getTelephonyService()
	{
		// A null result is not cached, so loading is retried on the next use.
		if (telephonyService == null) {
			telephonyService = loadTelephonyService();
		}
		return telephonyService;
	}


	/**
	 * Load the telephony service using reflection.
	 */
	private Object loadTelephonyService()
	{
		Object telephonyService = null;
		try {
			// actual
			TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();
			Class<?> telClass = Class.forName(telephonyManager.getClass().getName());
			Method getITelephonyMethod = telClass.getDeclaredMethod("getITelephony");
			// Must be accessible
			getITelephonyMethod.setAccessible(true);

			// get current call interface
			telephonyService = getITelephonyMethod.invoke(telephonyManager);
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
		return telephonyService;
	}


	/**
	 * Resolve the proper class.
	 *
	 * @param telephonyService service
	 * @return class instance.
	 */
	private Class<?> resolveClass(Object telephonyService)
	{
		Class<?> iTelephonyClass = null;

		if (telephonyService != null) {
			try {
				iTelephonyClass = Class.forName(telephonyService.getClass().getName());
			} catch (ClassNotFoundException e) {
				CoreMediator.countException(e);
			}
		}
		return iTelephonyClass;
	}


	/**
	 * Handles alarm-driven actions and phone state changes.
	 */
	final class CallReceiver extends BroadcastReceiver
	{
		public CallReceiver() {
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see android.content.BroadcastReceiver#onReceive (android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try {
				String action = intent.getAction();
				if (action.equals("android.intent.action.PHONE_STATE")) {

					// for incoming calls. outgoing do not get here
					String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

					// A missing state extra throws and is logged by the outer catch.
					if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						// do not pick up calls from any but test numbers
						String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						// Exact string match, so a number formatted differently from the
						// configured one is not answered.
						if (targetNumbers != null && Arrays.asList(targetNumbers).contains(incomingNumber)) {
							// fire answer action
							Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
							// Answers by sending a headset hook key-up as a media button
							// broadcast.
							buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
							CallGenerator.this.context.sendOrderedBroadcast(buttonUp, null);

							AlarmManager alarm = (AlarmManager) CallGenerator.this.context.getSystemService(Context.ALARM_SERVICE);
							// finish call by force
							alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + endDelayMs, stopIntent);
						}
					}
				}
				else if (action.equals("com.tm.qos.Callgenerator.start")) {

					int serviceState = phoneListener.serviceState.getState();
					int callState = phoneListener.callState;

					// prefer the actual call state when the telephony manager reports one
					TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();
					if (telephonyManager != null) {
						int cS = telephonyManager.getCallState();
						// 0 is idle; only a busy state from the manager overrides the listener's
						// value.
						if (cS > 0) {
							callState = cS;
						}
					}

					// a call is still active: end it and abort
					if (callState != TelephonyManager.CALL_STATE_IDLE) {
						endCall();
						abort();
					}
					// ready to start
					else if (serviceState == ServiceState.STATE_IN_SERVICE && callState == TelephonyManager.CALL_STATE_IDLE) {
						// call
						CallTicket ticket = parseCallInfo(intent);
						// save for external as well
						CallTicket.saveTicket(ticket);
						// call out
						placeCall(targetNumber, ticket);
					}

					// time to start but not ready
					else {
						// Idle but not in service.
						abort();
					}
				}
				else if (action.equals("com.tm.qos.Callgenerator.start.force")) {
					// The forced start skips the service and call state checks.
					CallTicket ticket = parseCallInfo(intent);
					// save for other
					CallTicket.saveTicket(ticket);
					// call out
					placeCall(targetNumber, ticket);
				}
				else if (action.equals("com.tm.qos.Callgenerator.stop")) {
					// The stop alarm ends the call and reports success even if no call was placed.
					endCall();
					// finish and remove checkers
					finish();
				}
			} catch (Exception ex) {
				CoreMediator.countException(ex);
			}
		}
	}


	/**
	 * @return last call ticket
	 */
	public static CallTicket getLastCallInfo()
	{
		return lastCallInfo;
	}


	/**
	 * Parse call info.
	 */
	private CallTicket parseCallInfo(Intent intent)
	{
		CallTicket ticket = new CallTicket();
		if (intent != null) {
			ticket.type = CallTicket.TicketType.AUTOMATIC;
			// Missing extras give 0.
			ticket.taskId = intent.hasExtra(CALL_INTENT_EXTRA_TASK_ID) ? intent.getLongExtra(CALL_INTENT_EXTRA_TASK_ID, 0L) : 0L;
			ticket.initTime = intent.hasExtra(CALL_INTENT_EXTRA_TASK_START_TS) ? intent.getLongExtra(CALL_INTENT_EXTRA_TASK_START_TS, 0L) : 0L;
		}
		return ticket;
	}


	/**
	 * Insert task info.
	 */
	private void putTaskExtras(Intent intent)
	{
		intent.putExtra(CALL_INTENT_EXTRA_TASK_ID, task.id);
		// extraData must be set before the constructor runs, or this throws.
		intent.putExtra(CALL_INTENT_EXTRA_TASK_START_TS, task.extraData.initTime);
	}


	/**
	 * Extra params for incoming intent.
	 */
	private static final String CALL_INTENT_EXTRA_TASK_ID = "CALL_INTENT_EXTRA_TASK_ID";
	private static final String CALL_INTENT_EXTRA_TASK_START_TS = "CALL_INTENT_EXTRA_TASK_START_TS";


	/**
	 * Current call state, or -1 if it cannot be read.
	 */
	private int getCallState()
	{
		// -1 when no manager is available or reading the state throws.
		int result = -1;
		try {
			TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();
			if (telephonyManager != null) {
				result = telephonyManager.getCallState();
			}
		} catch (Exception e) {
			// consume in any case
			CoreMediator.countException(e);
		}

		return result;
	}
}
