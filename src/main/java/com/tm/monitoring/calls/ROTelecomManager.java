/*
 * Listens, from LOLLIPOP on, for phone state changes and the two call settings broadcasts. For
 * each one it traces the intent's extras with the current time, and it logs the disconnect cause
 * extra or its absence. register and unregister use the registered flag so that each acts only
 * once, and both work on the context given to the constructor.
 */
package com.tm.monitoring.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.tracing.DebugTracer;
import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;

import java.util.Iterator;
import java.util.Set;

public class ROTelecomManager extends BroadcastReceiver {

	private final int requiredSdk = Build.VERSION_CODES.LOLLIPOP;
	private Context context = null;
	private boolean registered = false;

	public ROTelecomManager(Context context) {
		this.context = context;
	}

	public void register() {

		// A second register, or one below LOLLIPOP, does nothing, so the receiver is not
		// registered twice with the context.
		if (registered || Build.VERSION.SDK_INT < requiredSdk) {
			return;
		}

		DebugTracer.getInstance().traceWithTime("ROTMen",
				System.currentTimeMillis());

		registered = true;

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(TelecomManager.ACTION_SHOW_CALL_SETTINGS);
		intentFilter.addAction(TelecomManager.ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS);
		context.registerReceiver(this, intentFilter);

		Logger.verbose("RO.TELECOM.MANAGER",
				"Register ROTelecomManager (ACTION_PHONE_STATE_CHANGED, ACTION_SHOW_CALL_SETTINGS, "
						+ "ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS) ");
	}

	public void unregister() {
		if (registered) {

			DebugTracer.getInstance().traceWithTime("ROTMdis",
					System.currentTimeMillis());

			registered = false;

			context.unregisterReceiver(this);

			Logger.verbose("RO.TELECOM.MANAGER",
					"Deregistered ROTelecomManager ");

		}
	}

	@Override
	public void onReceive(Context c, Intent intent) {

		try {
			// Any exception here, including one from an intent without an action, is caught below
			// and only counted.
			if (Build.VERSION.SDK_INT >= requiredSdk
					&& intent != null
					&& (intent.getAction().equals(
							TelephonyManager.ACTION_PHONE_STATE_CHANGED)
							|| intent.getAction().equals(
									TelecomManager.ACTION_SHOW_CALL_SETTINGS) || intent
								.getAction()
								.equals(TelecomManager.ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS))) {

				long currentTime = System.currentTimeMillis();

				String s = extractExtras(intent);

				// The extras are traced only when at least one of them passed the filter.
				if (s != null && s.length() > 0) {
					DebugTracer.getInstance().traceWithTimeAndDetail("ROTM",
							currentTime, s);
				}

				String disconnectCause = intent
						.getStringExtra(TelecomManager.EXTRA_CALL_DISCONNECT_CAUSE);

				if (disconnectCause != null) {
					Logger.verbose(
							"RO.TELECOM.MANAGER",
							"Add disconnect cause. time: "
									+ TimeFormat.format(currentTime)
									+ " value: " + disconnectCause);
				} else {
					Logger.verbose(
							"RO.TELECOM.MANAGER",
							"Disconnect cause is null. time: "
									+ TimeFormat.format(currentTime));
				}

			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}

	}

	/**
	 * Builds one key=value# part per extra, e.g. state=RINGING gives "state=RINGING#", while a key
	 * such as incoming_number is left out. A null intent or no extras gives an empty string.
	 */
	private String extractExtras(Intent intent) {
		String s = "";
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					// keys naming a phone number are left out
					if (!key.contains("number"))
						s += String.format("%s=%s#", key, bundle.get(key));
				}
			}
		}
		return s;
	}
}
