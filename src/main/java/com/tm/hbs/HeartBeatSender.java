/*
 * Sends one heartbeat request through NetworkRequests, built from a mode-5 ServerRequestConfig
 * with an empty message and no timestamp, and receives its outcome. A response stamps the
 * transmission time and text into the shared state and saves it, then may tell the live monitor to
 * stop the heartbeat; a timestamp answer is passed to the monitor as a command code.
 */
package com.tm.hbs;

import com.lanberio.util.Logger;
import com.lanberio.util.NetworkRequests;
import com.lanberio.util.ServerHelperResponseListener;
import com.lanberio.util.ServerRequestConfig;

import org.json.JSONObject;

/**
 * One sender per transmission. Mode 9 is initial, 10 is periodic and 11 is deactivation, and the
 * prefix carries the serialized state.
 */
public class HeartBeatSender implements ServerHelperResponseListener {

	private ServerRequestConfig request;
	private HeartBeatState state;

	HeartBeatSender(HeartBeatState state) {
		this.state = state;
		request = ServerRequestConfig.createMode5();
		request.timestamped = false;
		request.message = "";
		request.listener = this;
	}

	void sendHeartBeat() {
		Logger.verbose("RO.HeartBeat", "send heartbeat");
		request.mode = 10;
		// Serialized when the request starts, so it carries the state as it is at that moment.
		request.prefix = state.serialize();
		NetworkRequests.startTask(request);
	}

	public void sendInitialHeartBeat() {
		Logger.verbose("RO.HeartBeat", "send initial heartbeat");
		request.mode = 9;
		request.prefix = state.serialize();
		NetworkRequests.startTask(request);
	}

	public void sendDeactivationHeartBeat() {
		Logger.verbose("RO.HeartBeat", "send deactivation heartbeat");
		request.mode = 11;
		request.prefix = state.serialize();
		NetworkRequests.startTask(request);
	}

	/**
	 * A failed request leaves lastTransmissionTs unchanged, so the next beat or alarm still finds
	 * the heartbeat overdue and sends again.
	 */
	@Override
	public void onFailure() {
	}

	@Override
	public void onResponse(JSONObject data) {
		// Recorded even for a null body, so any answered request restarts the three-day timeout.
		state.lastTransmissionTs = System.currentTimeMillis();
		if (data != null) {
			state.lastTransmissionResponse = data.toString();
		}
		state.save();

		// A non-null answer without a config key is treated as command 0, which the monitor
		// honours only in ACTIVE_MODE.
		if (data != null && !data.has("config")) {
			if (state.state == HeartBeatMonitor.HeartBeatStateType.ACTIVE_MODE) {
				HeartBeatMonitor instance = HeartBeatMonitor.peekInstance();
				if (instance != null) {
					instance.handleCommand(0);
				}
			}
		}
	}

	@Override
	public void onTimestamp(long tstamp) {
		Logger.verbose("RO.HeartBeat", "HeartBeat: onConfigResponse - " + tstamp);

		// The server timestamp is used as a command code: the stop code ends the heartbeat, and
		// other values do nothing unless they are 0 in ACTIVE_MODE.
		HeartBeatMonitor instance = HeartBeatMonitor.peekInstance();
		if (instance != null) {
			instance.handleCommand(tstamp);
		}
	}

	@Override
	public void onDelay(long delay) {
		Logger.verbose("RO.HeartBeat", "HeartBeat: onTaskDefResponse - " + delay);
	}

	@Override
	public void onMessage(String msg) {
	}
}
