/*
 * Holds the heartbeat mode and timestamps in memory, saved and loaded through HeartBeatPrefs and
 * rendered by serialize as the prefix sent with each heartbeat request.
 */
package com.tm.hbs;

import android.util.Base64;

public class HeartBeatState {

	HeartBeatMonitor.HeartBeatStateType state = HeartBeatMonitor.HeartBeatStateType.INACTIVE;
	long activationTs = 0;
	long deactivationTs = 0;
	long lastTransmissionTs = 0;
	String lastTransmissionResponse = "";

	void save() {
		HeartBeatPrefs.saveState(this);
	}

	void load() {
		HeartBeatPrefs.loadState(this);
	}

	public String serialize() {
		StringBuilder sb = new StringBuilder();

		sb.append("hb{");
		// Version 1 layout, e.g. INACTIVE with zero times gives
		// hb{v{1}state{0}aTs{0}deATs{0}lTransTs{0}lTransResp{…}}, the response being Base64
		// encoded.
		sb.append("v{" + 1 + "}")
			.append("state{" + state.ordinal() + "}")
			.append("aTs{" + activationTs + "}")
			.append("deATs{" + deactivationTs + "}")
			.append("lTransTs{" + lastTransmissionTs + "}")
			.append("lTransResp{" + Base64.encodeToString(lastTransmissionResponse.getBytes(), Base64.NO_WRAP) + "}");
		sb.append("}");

		return sb.toString();
	}
}
