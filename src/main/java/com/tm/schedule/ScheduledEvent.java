/*
 * Parses one scheduled task from JSON into public fields that EventScheduler matches against time,
 * location and network type. Parsing happens once, in the constructor. The JSON is kept so that
 * saveEvent can store it again, and start() marks the event running and persists it through the
 * scheduler singleton.
 */
package com.tm.schedule;

import org.json.JSONObject;

import com.tm.monitoring.CoreMediator;

public class ScheduledEvent {

	/**
	 * 1 means running, as isRunning checks.
	 */
	public int state;

	public boolean hasTxInterval;
	public int txIntervalMillis;//millisec
	public long startMillis;
	public long endMillis;
	public String name;
	public String id;
	public String ratType;
	public String type;
	
	public boolean hasLocation;
	public double centerLat;
	public double centerLon;
	public double radiusLat;
	public double radiusLon;
	
	public boolean hasTaskRule;
	public TaskRule taskRule;
	
	public boolean hasTaskAction;
	public NotificationAction taskAction;
	
	public JSONObject json;

	public ScheduledEvent(JSONObject json) {
		this.json = json;
		parseFields();
	}

	/**
	 * Keys are read in order, and the first failure is counted and ends parsing, so the remaining
	 * fields keep their defaults.
	 */
	private void parseFields() {
		try {
			hasTxInterval = json.has("tx_interval_min");
			txIntervalMillis = hasTxInterval ? json.getInt("tx_interval_min") : 0;
			// tx_interval_min is in minutes; for example, 5 becomes 300000 ms.
			txIntervalMillis = txIntervalMillis * 60000;
			startMillis = json.has("start_long") ? json.getLong("start_long") : 0;
			endMillis = json.has("dur_min") ? json.getLong("dur_min") : 0;
			// The end is derived from the start plus dur_min minutes; for example, a start of 0
			// with dur_min 60 gives 3600000.
			endMillis = startMillis + (endMillis * 60000);
			ratType = json.has("rattype") ? json.getString("rattype") : "";
			name = json.has("name") ? json.getString("name") : "";
			type = json.has("type") ? json.getString("type") : "";
			id = json.has("id") ? json.getString("id") : "";
			
			hasTaskRule = json.has("task_rule");
			if (hasTaskRule) {
				taskRule = new TaskRule(json.getJSONObject("task_rule"));
			}
			
			hasTaskAction = json.has("task_action");
			if (hasTaskAction) {
				taskAction = new NotificationAction(json.getJSONObject("task_action"));
			}
			
			// A location applies only when all four keys are present; otherwise the center and
			// radii stay 0.
			hasLocation = json.has("center_lat") && json.has("center_lon") && json.has("radius_lat") && json.has("radius_lon");
			if (hasLocation) {
				centerLat = json.getDouble("center_lat");
				centerLon = json.getDouble("center_lon");
				radiusLat = json.getDouble("radius_lat");
				radiusLon = json.getDouble("radius_lon");
			}
		} catch (Exception e) {
			CoreMediator.countException(e);
		}
	}
	
	public boolean isRunning() {
		return state == 1;
	}
	
	public void start() {
		state = 1;
		CoreMediator.getInstance().getEventScheduler().saveEvent(this);
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getId() {
		return id;
	}
	
}
