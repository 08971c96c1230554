/*
 * Persists HeartBeatState fields in a private SharedPreferences file through the context kept by
 * HeartBeatMonitor, which must exist before any call here. The response text is stored Base64
 * encoded and the state as its ordinal; loadState falls back to zero times, an empty response and
 * INACTIVE for absent keys.
 */
package com.tm.hbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;

public class HeartBeatPrefs {

	static SharedPreferences getPrefs() {
		return HeartBeatMonitor.getContext().getSharedPreferences("tm_heartbeat_prefs", Context.MODE_PRIVATE);
	}

	static void clearState() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.clear();
		editor.commit();

		// After the cleared values are committed, the backing XML and its .bak copy are deleted
		// from shared_prefs, the sibling of the files directory.
		String prefFile = HeartBeatMonitor.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.xml";
		File file = new File(prefFile);
		file.delete();

		prefFile = HeartBeatMonitor.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.xml.bak";
		file = new File(prefFile);
		file.delete();
	}

	static void saveState(HeartBeatState state) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putLong("KEY_ACTICATION_TS", state.activationTs);
		editor.putLong("KEY_DEACTIVATION_TS", state.deactivationTs);
		editor.putLong("KEY_LAST_TRANSMISSION_TS", state.lastTransmissionTs);
		editor.putString("KEY_LAST_TRANSMISSION_RESPONSE", Base64.encodeToString(state.lastTransmissionResponse.getBytes(), Base64.NO_WRAP));
		editor.putInt("KEY_HEARTBEAT_STATE", state.state.ordinal());
		// commit writes synchronously, so the values are stored before saveState returns.
		editor.commit();
	}

	static void loadState(HeartBeatState state) {

		SharedPreferences prefs = getPrefs();
		state.activationTs = prefs.getLong("KEY_ACTICATION_TS", 0);
		state.deactivationTs = prefs.getLong("KEY_DEACTIVATION_TS", 0);
		state.lastTransmissionTs = prefs.getLong("KEY_LAST_TRANSMISSION_TS", 0);
		state.lastTransmissionResponse = new String(Base64.decode(prefs.getString("KEY_LAST_TRANSMISSION_RESPONSE", ""), Base64.NO_WRAP));
		// A stored ordinal outside 0..2 throws ArrayIndexOutOfBoundsException here.
		state.state = HeartBeatMonitor.HeartBeatStateType.values()[prefs.getInt("KEY_HEARTBEAT_STATE", HeartBeatMonitor.HeartBeatStateType.INACTIVE.ordinal())];
	}
}
